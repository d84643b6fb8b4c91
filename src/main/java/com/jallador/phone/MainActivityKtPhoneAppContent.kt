/*
 * Renders the detail screen for one selected memory as a scrollable column built entirely from
 * constructor-supplied state. Buttons either write to shared MutableState holders (selected,
 * prompt, editingCrop, editingSettings, message) that the enclosing screen observes, or pass an
 * action built by a helper to model.action. The permission flags decide what appears: canView
 * gates previews, delivery status, downloads and cropping; owns gates reordering, album membership
 * and deletion; canEdit gates caption editing. Reorder and album controls read state.value, so
 * they follow the latest PhoneState on every recomposition.
 */
package com.jallador.phone

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.jallador.core.prettyBytes

/**
 * Captures everything the detail screen needs, so the composable body can be called later through
 * invoke() with no arguments.
 */
internal class MainActivityKtPhoneAppContent(
    private val memoryDetailScroll: ScrollState,
    private val selected: MutableState<com.jallador.core.Asset?>,
    private val canView: Boolean,
    private val asset: com.jallador.core.Asset,
    private val model: com.jallador.phone.PhoneModel,
    private val activity: com.jallador.phone.MainActivity,
    private val owns: Boolean,
    private val canEdit: Boolean,
    private val prompt: MutableState<com.jallador.phone.Prompt?>,
    private val receiving: List<com.jallador.core.Frame>,
    private val canWithdraw: Boolean,
    private val state: State<com.jallador.phone.PhoneState>,
    private val editingCrop: MutableState<Pair<com.jallador.core.Asset, com.jallador.core.Frame>?>,
    private val editingSettings: MutableState<com.jallador.core.Frame?>,
    private val message: MutableState<String?>,
) {
@Composable
operator fun invoke() {
            // The caller supplies the ScrollState, so the scroll position is held outside this
            // object rather than recreated here.
            Column(Modifier.fillMaxWidth().padding(24.dp).verticalScroll(memoryDetailScroll), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Clearing the shared selection is how Done leaves this screen.
                OutlinedButton(onClick = { selected.value = null }) { Text("Done") }
                if (canView) {
                    // Only a kind of exactly "video" gets the player. Every other kind falls back
                    // to CloudPhoto, and both previews are 260dp tall.
                    if (asset.kind == "video") VideoPreview(model.api, asset, activity, Modifier.fillMaxWidth().height(260.dp)) else CloudPhoto(model.api, asset, Modifier.fillMaxWidth().height(260.dp))
                } else Text("Sharing access ended. Your contribution record is kept so you can withdraw it.")
                    // An empty caption falls back to the filename. For example, caption "" and
                    // filename "a.jpg" shows "a.jpg".
                    Header(asset.caption.ifEmpty { asset.filename }, "${prettyBytes(asset.bytes)} original")
                    // This is null unless the library is scoped to an album, which hides the
                    // reorder and remove controls everywhere else.
                    val album = (state.value.library as? LibraryScope.InAlbum)?.id
                    // This is -1 when the asset is missing from the loaded list, which also hides
                    // those controls.
                    val index = state.value.assets.indexOfFirst { it.id == asset.id }
                    if (owns && album != null && index >= 0) {
                        Row(verticalAlignment=Alignment.Top, horizontalArrangement=Arrangement.Start) {
                            // Back is disabled at index 0 and while busy.
                            IconButton(enabled=!state.value.busy && index>0, onClick={ model.action(moveBackAction(model, album, asset, index, state, selected)) }) { previousIcon(asset) }
                            // Forward is disabled at the last index. With three assets, index 2
                            // cannot move forward.
                            IconButton(enabled=!state.value.busy && index<state.value.assets.lastIndex, onClick={ model.action(moveForwardAction(model, album, asset, index, state, selected)) }) { nextIcon(asset) }
                        }
                        OutlinedButton(enabled=!state.value.busy, onClick={ model.action(removeFromAlbumAction(model, album, asset, selected)) }) { removeFromAlbumContent() }
                    }
                    // The selection is cleared before the prompt opens, so the caption dialog
                    // replaces this screen. The field is prefilled with the current caption.
                    if (canEdit) OutlinedButton(onClick = { selected.value = null; prompt.value = Prompt("Edit caption", listOf(Field("caption","Caption", asset.caption)), action = captionEditAction(model, asset)) }) { editCaptionContent() }
                    // This sends the delete action directly, without the typed confirmation used
                    // by the bottom button.
                    if (owns) OutlinedButton(onClick = { model.action(deleteOriginalAction(model, asset)) }) { deleteButtonContent(asset) }
                    if (canView) {
                        FrameDeliveryStatus(model.api, asset.id)
                        OriginalDownloadControls(model.api, asset, activity)
                    }
                    // Frames with the "contributor" role are listed only when canWithdraw is true.
                    // Frames with any other role are always listed.
                    receiving.filter { it.role != "contributor" || canWithdraw }.forEach { frame ->
                        Row(verticalAlignment=Alignment.Top, horizontalArrangement=Arrangement.Start) {
                            Text(frame.name, Modifier.weight(1f))
                            // The frame id in the test tag keeps each row's buttons distinct.
                            OutlinedButton(onClick={ model.action(frameSendAction(model, asset, frame, selected)) }, modifier=Modifier.testTag("asset.frame.send.${frame.id}")) { frameSendButtonContent() }
                            if (canView) OutlinedButton(onClick={ editingCrop.value = asset to frame }, modifier=Modifier.testTag("asset.frame.edit.${frame.id}")) { frameCropButtonContent() }
                            // Settings and removal are offered only for frames whose role is not
                            // "contributor".
                            if (frame.role != "contributor") { OutlinedButton(onClick={ editingSettings.value = frame }) { frameSettingsButtonContent() }; OutlinedButton(onClick={ model.action(frameRemoveAction(model, asset, frame)) }) { frameRemoveButtonContent() } }
                        }
                    }
                    // Albums are listed only for owned assets in state "ready", and only those in
                    // the asset's own space.
                    if (owns && asset.state == "ready") state.value.albums.filter { it.spaceId == asset.spaceId }.forEach { album ->
                        Row(verticalAlignment=Alignment.Top, horizontalArrangement=Arrangement.Start) {
                            Text(album.name, Modifier.weight(1f))
                            OutlinedButton(onClick={ model.action(albumAddAction(model, album, asset, message)) }) { albumAddButtonContent() }
                        }
                    }
                    // A trashed owned asset gets Restore in place of the delete or withdraw
                    // button.
                    if (asset.state == "trashed" && owns) OutlinedButton(onClick = { selected.value = null; model.action(restoreAction(model, asset)) }) { restoreButtonContent() }
                    else if (owns || canWithdraw) OutlinedButton(onClick = { selected.value = null; prompt.value = Prompt(if (owns) "Delete original from cloud and frames" else "Withdraw my contribution", listOf(Field("confirm", "Type DELETE")), action = withdrawAction(model, asset)) }) { confirmButtonContent(owns) }
                    // The spacer leaves room below the last button at the end of the scroll.
                    Spacer(Modifier.height(40.dp))
        }
}
}
