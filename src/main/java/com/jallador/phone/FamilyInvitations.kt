/*
 * Compose dialogs for inviting someone to a frame and for joining a family through an invitation.
 * FamilyDialog chooses between them: it keeps only frames the user owns or administers and shows
 * InviteFamilyDialog for the selected one when opened with a frame and no incoming code, and
 * JoinFamilyDialog otherwise. InviteFamilyDialog asks the api for a link, then offers sharing and
 * copying. JoinFamilyDialog always previews an invitation before accepting it and passes the
 * result to joined. In both dialogs a busy flag disables the buttons and blocks dismissal while a
 * request runs.
 */
package com.jallador.phone

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.os.PersistableBundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.jallador.core.Frame
import com.jallador.core.InvitationPreview
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable fun InviteFamilyDialog(activity:MainActivity,model:PhoneModel,frame:Frame,framePicker:(@Composable ()->Unit)?=null,close:()->Unit){
val api=model.api
// With no signed-in user the composable returns early and no dialog is drawn.
val userId=api.session?.user?.id?:return
// The user id and account generation are captured at composition so the request's finally block
// can tell whether the account changed while it ran.
val generation=api.accountGeneration
// False means a contributor invitation; the value goes to sendInvitation as its second argument.
val helper=rememberSaveable{mutableStateOf(false)}
// Saved so the link survives configuration changes; reopening the dialog creates a new one.
val invitation=rememberSaveable{mutableStateOf<String?>(null)}
val copied=remember{mutableStateOf(false)}
val busy=remember{mutableStateOf(false)}
val message=remember{mutableStateOf<String?>(null)}
val scope=rememberCoroutineScope()
val url=invitation.value
// Tapping outside or pressing back is ignored while a request is running.
AlertDialog(onDismissRequest={if(!busy.value)close()},confirmButton={
if(url==null)Button({
scope.launch{
busy.value=true
message.value=null
// Storing the returned link switches the confirm button to sharing, changes the title and replaces
// the role choice with the link view.
try{invitation.value=api.sendInvitation(frame.id,helper.value)}
catch(e:CancellationException){throw e}
catch(e:Exception){message.value=e.message?:"Could not create an invitation link. Try again."}
// Leave the state alone if the signed-in account changed meanwhile.
finally{if(api.session?.user?.id==userId&&api.accountGeneration==generation)busy.value=false}
}
},enabled=!busy.value){ Text(if(busy.value)"Creating\u2026" else "Create link") }
// Once a link exists, the confirm action shares it instead of creating another.
else Button({
// The link is sent as plain text through the system chooser, so any app that accepts text can
// receive it.
val share=Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,url)
activity.startActivity(Intent.createChooser(share,"Invite family"))
}){ Text("Share link") }
},dismissButton={OutlinedButton(close,enabled=!busy.value){ Text(if(url==null)"Cancel" else "Done") }},title={Text(if(url==null)"Invite family" else "Invitation link ready")},text={
Column(Modifier.verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(8.dp)){
    framePicker?.invoke()
    Text(frame.name,style=MaterialTheme.typography.titleMedium)
    if(url==null){
        // Only owners see the role choice; for other roles helper keeps its initial false, so they
        // can only invite contributors.
        if(frame.role=="owner"){
            // The whole row is made selectable and the RadioButton gets a null click handler, so a
            // tap anywhere in the row picks the option; the 48dp minimum height keeps the row
            // large enough to tap.
            Row(Modifier.fillMaxWidth().selectable(!helper.value,!busy.value,Role.RadioButton){helper.value=false}.heightIn(min=48.dp),verticalAlignment=Alignment.CenterVertically){
                RadioButton(!helper.value,null,enabled=!busy.value)
                Column(Modifier.padding(start=12.dp)){
                    Text("Contributor",style=MaterialTheme.typography.titleSmall)
                    Text("Can send memories and see their own contributions.")
                }
            }
            Row(Modifier.fillMaxWidth().selectable(helper.value,!busy.value,Role.RadioButton){helper.value=true}.heightIn(min=48.dp),verticalAlignment=Alignment.CenterVertically){
                RadioButton(helper.value,null,enabled=!busy.value)
                Column(Modifier.padding(start=12.dp)){
                    Text("Helper (manage this frame)",style=MaterialTheme.typography.titleSmall)
                    Text("Can see all memories on this frame and manage playback.")
                }
            }
        }else Text("Invite a contributor to send memories to this frame.")
    }else{
        Text("This link is for one person and expires in 7 days. They can open it or paste it into Join a family.")
        OutlinedTextField(url,{},Modifier.fillMaxWidth(),readOnly=true,label={Text("Invitation link")})
        // Marked sensitive so the system clipboard preview does not show the link.
        OutlinedButton({val clip=ClipData.newPlainText("Lumaframe invitation",url);clip.description.extras=PersistableBundle().apply{putBoolean(ClipDescription.EXTRA_IS_SENSITIVE,true)};activity.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip);copied.value=true}){ Text(if(copied.value)"Copied" else "Copy link") }
    }
    // Errors appear under both the creation view and the link view.
    message.value?.let{Text(it,color=MaterialTheme.colorScheme.error)}
}
})
}
@Composable fun JoinFamilyDialog(model:PhoneModel,incomingCode:String?,close:()->Unit,joined:(String)->Unit){
// Keyed on incomingCode, so a new incoming code replaces what was typed; a null code starts the
// field empty.
val input=rememberSaveable(incomingCode){mutableStateOf(incomingCode.orEmpty())}
val busy=remember{mutableStateOf(false)}
val message=remember{mutableStateOf<String?>(null)}
// The preview is discarded whenever incomingCode changes, which forces a new review before
// joining.
val preview=remember(incomingCode){mutableStateOf<InvitationPreview?>(null)}
val scope=rememberCoroutineScope()
// An invitation is previewed first so the family and access can be reviewed before joining.
suspend fun review(){
    busy.value=true
    message.value=null
    // Success sets preview, which switches the confirm label to Join and shows the invitation
    // details.
    try{preview.value=model.previewInvitation(input.value)}
    catch(e:CancellationException){throw e}
    catch(e:Exception){message.value=e.message?:"Could not open this invitation. Try again."}
    finally{busy.value=false}
}
// An incoming code is reviewed as soon as the dialog opens; a typed code waits for Continue.
LaunchedEffect(incomingCode){if(incomingCode!=null)review()}
// The dismiss button goes Back by clearing the preview when the code was typed, so it can be
// edited. With an incoming code it always closes.
AlertDialog(onDismissRequest={if(!busy.value)close()},confirmButton={Button({scope.launch{
// The first press only previews; Join runs only after a preview exists, so no invitation is
// accepted unseen.
if(preview.value==null){review();return@launch}
busy.value=true
message.value=null
// joined is called only on success, with the string acceptInvitation returns.
try{joined(model.acceptInvitation(input.value))}
catch(e:CancellationException){throw e}
catch(e:Exception){message.value=e.message?:"Could not join this family. Try again."}
finally{busy.value=false}
}},enabled=!busy.value){ Text(if(preview.value==null)"Continue" else "Join") }},dismissButton={OutlinedButton({if(preview.value!=null&&incomingCode==null)preview.value=null else close()},enabled=!busy.value){ Text(if(preview.value!=null&&incomingCode==null)"Back" else "Cancel") }},title={Text("Join a family")},text={
Column(Modifier.verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(8.dp)){
    val offer=preview.value
    // Without a preview, a typed code shows an editable field where any edit clears the error,
    // while an incoming code shows only a checking line while busy.
    if(offer!=null){
        Text(offer.familyName,style=MaterialTheme.typography.titleMedium)
        Text(offer.frameName)
        // A role of "admin" is shown as Helper whatever viewAll says; any other role is a
        // contributor, and viewAll decides whether all memories or only their own are visible.
        Text(if(offer.role=="admin")"Helper \u00b7 See memories and manage playback on this frame." else if(offer.viewAll)"Contributor \u00b7 Send photos and see all memories on this frame." else "Contributor \u00b7 Send photos and see your own contributions.")
        // expiresAt is parsed as an ISO instant and shown as a medium date in the device zone; if
        // it cannot be parsed, runCatching yields null and the expiry line is left out.
        runCatching{DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault()).format(Instant.parse(offer.expiresAt))}.getOrNull()?.let{Text("Expires $it",style=MaterialTheme.typography.bodySmall)}
    }else if(incomingCode==null)OutlinedTextField(input.value,{input.value=it;message.value=null},Modifier.fillMaxWidth(),enabled=!busy.value,label={Text("Invitation link or code")})else if(busy.value)Text("Checking invitation\u2026")
    message.value?.let{Text(it,color=MaterialTheme.colorScheme.error)}
}
})
}
@Composable fun FamilyDialog(activity:MainActivity,model:PhoneModel,frames:List<Frame>,initialFrame:String?,incomingCode:String?,close:()->Unit,joined:(String)->Unit){
// Only frames the user owns or administers can receive invitations.
val managed=frames.filter{it.role=="owner"||it.role=="admin"}
// Keyed on the managed frame ids so the fallback selection is recomputed when that set changes.
val selected=rememberSaveable(initialFrame,managed.map{it.id}){mutableStateOf(initialFrame?:managed.firstOrNull()?.id)}
// An incoming code always wins, so the join dialog opens even when a frame was passed in.
val inviting=initialFrame!=null&&incomingCode==null
// The picker is only shown while inviting and when there is more than one frame to choose from.
val picker:@Composable ()->Unit={if(inviting&&managed.size>1)managed.forEach{frame->OutlinedButton({selected.value=frame.id}){ Text(frame.name) }}}
// If the selected id is not among the managed frames this is null and the join dialog is shown
// instead.
val selectedFrame=managed.firstOrNull{it.id==selected.value}
// Keying on the frame id gives each frame its own dialog state, so choosing another frame in the
// picker drops a link already created and resets the role choice.
if(inviting&&selectedFrame!=null)key(selectedFrame.id){InviteFamilyDialog(activity,model,selectedFrame,picker,close)}else JoinFamilyDialog(model,incomingCode,close,joined)
}
