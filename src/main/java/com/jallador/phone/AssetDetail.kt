/*
 * Renders the detail screen for one selected memory as a scrollable column built entirely from
 * what PhoneApp passes in. Buttons either hand a value to PhoneApp's callbacks (onClose, onPrompt,
 * onEditCrop, onEditSettings, onMessage), which set the state the enclosing screen observes, or pass
 * an action built by a helper to model.action. The permission flags decide what appears: canView
 * gates previews, delivery status, downloads and cropping; owns gates reordering, album membership
 * and deletion; canEdit gates caption editing. Reorder and album controls read state, so they
 * follow the latest PhoneState on every recomposition.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.jallador.core.Album
import com.jallador.core.Asset
import com.jallador.core.Frame
import com.jallador.core.j
import com.jallador.core.objectOf
import com.jallador.core.prettyBytes
import kotlinx.serialization.json.JsonArray

/**
 * Takes everything the detail screen needs from PhoneApp; the callbacks stand for the screen's
 * shared state: the selection, the prompt, the crop and settings sheets and the message.
 */
@Composable
fun AssetDetail(
    asset: Asset,
    model: PhoneModel,
    activity: MainActivity,
    state: PhoneState,
    frames: List<Frame>,
    canViewMedia: Boolean,
    canManageOriginal: Boolean,
    canEditCaption: Boolean,
    canWithdraw: Boolean,
    scroll: ScrollState,
    onClose: () -> Unit,
    onPrompt: (Prompt) -> Unit,
    onEditCrop: (Pair<Asset, Frame>) -> Unit,
    onEditSettings: (Frame) -> Unit,
    onMessage: (String) -> Unit,
) {
            val canView = canViewMedia; val owns = canManageOriginal; val canEdit = canEditCaption; val receiving = frames
            // The caller supplies the ScrollState, so the scroll position is held outside this
            // page rather than recreated here.
            Column(Modifier.fillMaxWidth().padding(24.dp).verticalScroll(scroll), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Clearing the shared selection is how Done leaves this screen.
                OutlinedButton(onClick = { onClose() }) { Text("Done") }
                if (canView) {
                    // Only a kind of exactly "video" gets the player. Every other kind falls back
                    // to CloudPhoto, and both previews are 260dp tall.
                    if (asset.kind == "video") VideoPreview(model.api, asset, activity, Modifier.fillMaxWidth().height(260.dp)) else CloudPhoto(model.api, asset, Modifier.fillMaxWidth().height(260.dp))
                } else Text("Sharing access ended. Your contribution record is kept so you can withdraw it.")
                    // An empty caption falls back to the filename. For example, caption "" and
                    // filename "a.jpg" shows "a.jpg".
                    PhoneHeading(asset.caption.ifEmpty { asset.filename }, "${prettyBytes(asset.bytes)} original")
                    // This is null unless the library is scoped to an album, which hides the
                    // reorder and remove controls everywhere else.
                    val album = (state.library as? LibraryScope.InAlbum)?.id
                    // This is -1 when the asset is missing from the loaded list, which also hides
                    // those controls.
                    val index = state.assets.indexOfFirst { it.id == asset.id }
                    if (owns && album != null && index >= 0) {
                        Row(verticalAlignment=Alignment.Top, horizontalArrangement=Arrangement.Start) {
                            // Back is disabled at index 0 and while busy.
                            IconButton(enabled=!state.busy && index>0, onClick={ model.action(work = moveBackAction(model, album, asset, index, state)) }) { previousIcon(asset) }
                            // Forward is disabled at the last index. With three assets, index 2
                            // cannot move forward.
                            IconButton(enabled=!state.busy && index<state.assets.lastIndex, onClick={ model.action(work = moveForwardAction(model, album, asset, index, state)) }) { nextIcon(asset) }
                        }
                        OutlinedButton(enabled=!state.busy, onClick={ model.action(work = removeFromAlbumAction(model, album, asset, onClose)) }) { removeFromAlbumContent() }
                    }
                    // The selection is cleared before the prompt opens, so the caption dialog
                    // replaces this screen. The field is prefilled with the current caption.
                    if (canEdit) OutlinedButton(onClick = { onClose(); onPrompt(Prompt("Edit caption", listOf(Field("caption","Caption", asset.caption)), action = captionEditAction(model, asset))) }) { editCaptionContent() }
                    // This sends the delete action directly, without the typed confirmation used
                    // by the bottom button. The page closes, as the memory it shows has changed.
                    if (owns) OutlinedButton(onClick = { onClose(); model.action(work = deleteOriginalAction(model, asset)) }) { deleteButtonContent(asset) }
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
                            OutlinedButton(onClick={ model.action(work = frameSendAction(model, asset, frame)) }, modifier=Modifier.testTag("asset.frame.send.${frame.id}")) { frameSendButtonContent() }
                            if (canView) OutlinedButton(onClick={ onEditCrop(asset to frame) }, modifier=Modifier.testTag("asset.frame.edit.${frame.id}")) { frameCropButtonContent() }
                            // Settings and removal are offered only for frames whose role is not
                            // "contributor".
                            if (frame.role != "contributor") { OutlinedButton(onClick={ onEditSettings(frame) }) { frameSettingsButtonContent() }; OutlinedButton(onClick={ model.action(work = frameRemoveAction(model, asset, frame)) }) { frameRemoveButtonContent() } }
                        }
                    }
                    // Albums are listed only for owned assets in state "ready", and only those in
                    // the asset's own space.
                    if (owns && asset.state == "ready") state.albums.filter { it.spaceId == asset.spaceId }.forEach { album ->
                        Row(verticalAlignment=Alignment.Top, horizontalArrangement=Arrangement.Start) {
                            Text(album.name, Modifier.weight(1f))
                            OutlinedButton(onClick={ model.action(work = albumAddAction(model, album, asset, onMessage)) }) { albumAddButtonContent() }
                        }
                    }
                    // A trashed owned asset gets Restore in place of the delete or withdraw
                    // button.
                    if (asset.state == "trashed" && owns) OutlinedButton(onClick = { onClose(); model.action(work = restoreAction(model, asset)) }) { restoreButtonContent() }
                    else if (owns || canWithdraw) OutlinedButton(onClick = { onClose(); onPrompt(Prompt(if (owns) "Delete original from cloud and frames" else "Withdraw my contribution", listOf(Field("confirm", "Type DELETE")), requiredConfirmation = "DELETE", action = withdrawAction(model, asset))) }) { confirmButtonContent(owns) }
                    // The spacer leaves room below the last button at the end of the scroll.
                    Spacer(Modifier.height(40.dp))
        }
}

// Reordering sends the album's whole new order; frame playback follows it when Shuffle is off.
private suspend fun moveInAlbum(model: PhoneModel, album: String, asset: Asset, state: PhoneState, to: Int) {
    val order = (state.assets.map { it.id } - asset.id).toMutableList().apply { add(to, asset.id) }
    model.api.raw("albums/$album/order", "PATCH", objectOf("assetIds" to JsonArray(order.map { j(it) })))
    model.refresh()
}

internal fun moveBackAction(model: PhoneModel, album: String, asset: Asset, index: Int, state: PhoneState): suspend () -> Unit = { moveInAlbum(model, album, asset, state, index - 1) }

internal fun moveForwardAction(model: PhoneModel, album: String, asset: Asset, index: Int, state: PhoneState): suspend () -> Unit = { moveInAlbum(model, album, asset, state, index + 1) }

// The memory leaves the album the page was opened from, so the page closes once it is out.
internal fun removeFromAlbumAction(model: PhoneModel, album: String, asset: Asset, onClose: () -> Unit): suspend () -> Unit = { deleteAsset(model, album, asset); onClose() }

internal fun captionEditAction(model: PhoneModel, asset: Asset): suspend (Map<String, String>) -> Unit = { values ->
    model.api.raw("assets/${asset.id}", "PATCH", objectOf("caption" to j(values["caption"].orEmpty().trim())))
    model.refresh()
}

// The server moves a ready memory to the trash and deletes a trashed one for good.
internal fun deleteOriginalAction(model: PhoneModel, asset: Asset): suspend () -> Unit = {
    model.api.raw("assets/${asset.id}", "DELETE")
    model.refresh()
}

// The owner's delete and the contributor's withdrawal are the same request; the server tells them apart.
internal fun withdrawAction(model: PhoneModel, asset: Asset): suspend (Map<String, String>) -> Unit = { deleteOriginalAction(model, asset)() }

internal fun restoreAction(model: PhoneModel, asset: Asset): suspend () -> Unit = {
    model.api.raw("assets/${asset.id}/restore", "POST")
    model.refresh()
}

internal fun frameSendAction(model: PhoneModel, asset: Asset, frame: Frame): suspend () -> Unit = { addFrameToAsset(model, asset, frame) }

internal fun frameRemoveAction(model: PhoneModel, asset: Asset, frame: Frame): suspend () -> Unit = { deleteFrameFromAsset(model, asset, frame); model.refresh() }

internal fun albumAddAction(model: PhoneModel, album: Album, asset: Asset, onMessage: (String) -> Unit): suspend () -> Unit = {
    model.api.raw("albums/${album.id}/assets", "POST", objectOf("assetId" to j(asset.id)))
    model.refresh()
    onMessage("Added to ${album.name}.")
}

@Composable
internal fun previousIcon(asset: Asset) = Icon(Icons.AutoMirrored.Filled.ArrowBack, "Move ${asset.caption.ifEmpty { asset.filename }} back")

@Composable
internal fun nextIcon(asset: Asset) = Icon(Icons.AutoMirrored.Filled.ArrowForward, "Move ${asset.caption.ifEmpty { asset.filename }} forward")

@Composable
internal fun removeFromAlbumContent() = Text("Remove from album")

@Composable
internal fun editCaptionContent() = Text("Edit caption")

@Composable
internal fun deleteButtonContent(asset: Asset) = Text(if (asset.state == "trashed") "Delete forever" else "Move to trash")

@Composable
internal fun frameSendButtonContent() = Text("Send")

@Composable
internal fun frameCropButtonContent() = Text("Edit")

@Composable
internal fun frameSettingsButtonContent() = Text("Settings")

@Composable
internal fun frameRemoveButtonContent() = Text("Remove")

@Composable
internal fun albumAddButtonContent() = Text("Add")

@Composable
internal fun restoreButtonContent() = Text("Restore")

@Composable
internal fun confirmButtonContent(owns: Boolean) = Text(if (owns) "Delete…" else "Withdraw…")
