/*
 * Renders the phone app's main scrolling page as a callable object. The constructor captures
 * Compose states, the model, the activity and the billing object, and invoke lays out a padded
 * column for whichever tab index tab holds. Most button handlers do no work themselves. They
 * either set a MutableState that other UI observes (prompt, selectedFrame, selected,
 * removingUpload or one of the open flags), or they pass an action built by a helper such as
 * moveAssetAction to model.action. Reading state.value during composition makes the page recompose
 * when PhoneState changes, and state.value.busy disables many mutating buttons while work runs.
 */
package com.jallador.phone

import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jallador.core.Album
import com.jallador.core.Asset
import com.jallador.core.Frame
import com.jallador.core.PendingUpload
import com.jallador.core.UploadCancellationIntent
import com.jallador.core.UploadWorker
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.io.File
import java.util.Locale

/**
 * Scaffold content of the phone app: scrolling padded column with optional family header,
 * error/busy feedback, and tab-specific content (frames and uploads, memories and albums, account).
 */
internal class PhoneAppScaffoldContent(
  private val pageScroll: ScrollState,
  private val largeText: Boolean,
  private val prompt: MutableState<Prompt?>,
  private val model: PhoneModel,
  private val owner: Boolean,
  private val activity: MainActivity,
  private val frames: List<Frame>,
  private val state: State<PhoneState>,
  private val viewingAlbum: MutableState<Album?>,
  private val billing: Billing,
  private val activeFramesOpen: MutableState<Boolean>,
  private val storageOpen: MutableState<Boolean>,
  private val supportOpen: MutableState<Boolean>,
  private val exportsOpen: MutableState<Boolean>,
  private val tab: MutableIntState,
  private val message: MutableState<String?>,
  private val selectedFrame: MutableState<Frame?>,
  private val editingSettings: MutableState<Frame?>,
  private val queue: State<List<PendingUpload>>,
  private val removingUpload: MutableState<PendingUpload?>,
  private val selected: MutableState<Asset?>,
  private val removals: State<List<UploadCancellationIntent>>,
) {
  /**
   * Takes the scaffold's inner padding so content clears its bars, then adds 20 dp of horizontal
   * padding of its own.
   */
  @Composable
  operator fun invoke(padding: PaddingValues) {
    // Scrolling is driven by pageScroll, which is supplied from outside rather than remembered
    // here, so the scroll position belongs to whoever owns that state.
    Column(
      Modifier
        .fillMaxSize()
        .padding(padding)
        .padding(horizontal = 20.dp)
        .verticalScroll(pageScroll),
    ) {
      // With large text, a header shows the name of the space whose id matches
      // state.value.spaceId, or the literal fallback when none matches; boot is assumed non-null
      // here because of the !! operator.
      if (largeText) {
        val current = state.value.boot!!.spaces
          .firstOrNull { it.id == state.value.spaceId }
        Text(
          current?.name ?: "skyzoo",
          style = MaterialTheme.typography.titleMedium,
          modifier = Modifier.padding(top = 12.dp),
        )
      }
      // Account deletion takes precedence: while deletingAccount is true, any error text is
      // hidden, and the polite live region lets screen readers announce the status without
      // interrupting.
      if (state.value.deletingAccount) Text(
        "Deleting your account…",
        Modifier.padding(8.dp).semantics { liveRegion = LiveRegionMode.Polite },
      ) else state.value.error?.let {
        Text(it, Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error)
      }
      // The busy bar sits above the tab content, so it shows on every tab.
      if (state.value.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
      // Tab indices 0, 1 and 2 select the frames, memories and account content; any other value
      // renders nothing between the feedback and the bottom spacer.
      when (tab.intValue) {
        0 -> {
          Header("Everyday, together.", "Connected homes. Familiar faces.")
          // Handlers are remembered with the objects they capture as keys, so a new lambda is made
          // only when one of those keys changes; the prompt itself is shown by whatever UI
          // observes prompt.
          val onJoin: () -> Unit = remember(prompt, model) {
            {
              prompt.value = Prompt("Join a family", listOf(Field("invitation", "Invitation link or code")), submit = joinFamilySubmit(model))
            }
          }
          OutlinedButton(onClick = onJoin) { Text("JOIN A FAMILY") }
          // Only owners can pair a frame by code, while joining a family and scanning are offered
          // to everyone.
          if (owner) {
            val onConnect: () -> Unit = remember(prompt, model) {
              {
                prompt.value = Prompt(
                  "Connect a frame",
                  listOf(Field("code", "Eight-digit pairing code", numeric = true), Field("name", "Frame name", "Mum & Dad's frame")),
                  submit = connectFrameSubmit(model, message),
                )
              }
            }
            OutlinedButton(onClick = onConnect) { Text("CONNECT A FRAME") }
          }
          // Scanning uses the ML Kit code scanner, and its listeners write to prompt or message
          // from their callbacks after the scan finishes.
          val onScan: () -> Unit = remember(activity, prompt, model) {
            {
              GmsBarcodeScanning.getClient(activity).startScan()
                .addOnSuccessListener { barcode ->
                  val uri = barcode.rawValue?.let { Uri.parse(it) }
                  // Only the "code" query parameter is used. A scan with no raw value, an opaque
                  // URI such as a Wi-Fi or phone code, or a URI without that parameter, opens no
                  // prompt and shows no message.
                  uri?.takeIf { it.isHierarchical }?.getQueryParameter("code")?.let {
                    // The scanned code becomes the pairing field's third argument; for example, a
                    // scanned link ending in ?code=12345678 gives it = "12345678".
                    prompt.value = Prompt(
                      "Connect scanned frame",
                      listOf(Field("code", "Pairing code", it), Field("name", "Frame name", "Family frame")),
                      submit = connectScannedSubmit(model, message),
                    )
                  }
                }
                .addOnFailureListener {
                  message.value = "Use the pairing code if scanning is unavailable."
                }
            }
          }
          OutlinedButton(onClick = onScan) { Text("SCAN FRAME QR") }
          // Each card writes its own frame to selectedFrame when clicked, and editingSettings is
          // passed through to the card content.
          frames.forEach { frame ->
            val openFrame: () -> Unit = remember(selectedFrame, frame) { { selectedFrame.value = frame } }
            Card(onClick = openFrame, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
              FrameCardContent(frame = frame, editingSettings = editingSettings)
            }
          }
          // The empty hint appears only when the frames list is empty, below the join and scan
          // buttons.
          if (frames.isEmpty()) Text("Connect your first frame or accept a family invitation.")
          Header("On their way")
          // Only the signed-in user's uploads are listed, matched on boot.user.id. For example,
          // with three queued entries of which one belongs to another user, two rows appear.
          val ownInFlight = queue.value.filter { it.userId == state.value.boot!!.user.id }
          ownInFlight.forEach { pending ->
            Column(
              modifier = Modifier.padding(vertical = 8.dp),
            ) {
              Text(pending.filename)
              // Progress is stored as a percentage, so 40 becomes 0.4. The lambda form lets the
              // indicator read it when drawing, and the lambda is rebuilt only when pending
              // changes.
              val fraction = remember(pending) {
                {
                  pending.progress / 100f
                }
              }
              LinearProgressIndicator(progress = fraction, modifier = Modifier.fillMaxWidth())
              // An error message, when present, replaces the raw state string.
              Text(pending.error ?: pending.state, fontSize = 12.sp)
              Row(verticalAlignment = Alignment.Top) {
                // Only failed uploads can be retried, while both failed and cancel_failed uploads
                // can be dismissed; both buttons are disabled while busy.
                if (pending.state == "failed") {
                  val retryEnabled = !state.value.busy
                  // The file check runs at click time, not during composition, so a file deleted
                  // after the row was drawn still takes the model path.
                  val retry: () -> Unit = remember(pending, model, activity) {
                    {
                      // A started upload whose local file is gone is retried through the model instead of re-uploading.
                      if (pending.uploadId == null || File(pending.path).exists()) {
                        UploadWorker.schedule(activity, pending.id, true)
                      } else model.action(action = retryMissingAction(model, pending))
                    }
                  }
                  TextButton(onClick = retry, enabled = retryEnabled) {
                    Text("RETRY")
                  }
                }
                if (pending.state in listOf("failed", "cancel_failed")) {
                  val dismissEnabled = !state.value.busy
                  // Dismiss removes nothing itself; it stores the upload in removingUpload for
                  // other UI to act on.
                  val dismiss: () -> Unit = remember(removingUpload, pending) { { removingUpload.value = pending } }
                  TextButton(onClick = dismiss, enabled = dismissEnabled) {
                    Text("DISMISS")
                  }
                }
              }
            }
          }
        }

        1 -> {
          Header("Your memories", "Originals preserved. Moments shared.")
          // Creating albums and the album cards are owner-only; non-owners still see the asset
          // grid and the shared controls below.
          if (owner) {
            val onCreate: () -> Unit = remember(prompt, model, state) {
              {
                prompt.value = Prompt("Create album", listOf(Field("name", "Album name")), submit = createAlbumSubmit(model, state))
              }
            }
            OutlinedButton(onClick = onCreate) { Text("NEW ALBUM") }
            state.value.albums.forEach { album ->
              Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                AlbumCardContent(album = album, model = model, viewingAlbum = viewingAlbum, prompt = prompt, frames = frames)
              }
            }
          }
          // The viewed album is refreshed from state.value.albums by id, so a rename shows at
          // once; if the album is no longer listed, the stored copy is shown.
          viewingAlbum.value?.let { initialAlbum ->
            val current = state.value.albums.firstOrNull { it.id == initialAlbum.id } ?: initialAlbum
            Text("Album: ${current.name}")
            // Because current is a remember key, this handler is rebuilt when the refreshed album
            // changes, so the rename prompt starts from the latest name.
            val onRename: () -> Unit = remember(prompt, model, current) {
              {
                prompt.value = Prompt("Rename album", listOf(Field("name", "Name", current.name)), submit = renameAlbumSubmit(model, current))
              }
            }
            TextButton(onClick = onRename) { Text("RENAME") }
            val onDelete: () -> Unit = remember(prompt, model, current, viewingAlbum) {
              {
                prompt.value = Prompt("Delete album", listOf(Field("confirm", "Type DELETE")), submit = deleteAlbumSubmit(model, current, viewingAlbum))
              }
            }
            TextButton(onClick = onDelete) { Text("DELETE…") }
            Text("Frame playback follows this order when Shuffle is off.")
            // Each pair maps a sort key passed to sortAlbumAction to its button label; these
            // handlers are not remembered and are disabled while busy.
            listOf("filename" to "Filename A–Z", "newest" to "Newest first", "oldest" to "Oldest first").forEach { (sort, label) ->
              TextButton(
                onClick = {
                  model.action(action = sortAlbumAction(model, current, sort))
                },
                enabled = !state.value.busy,
              ) { SortLabel(label) }
            }
            // Closing clears viewingAlbum locally before passing closeAlbumAction to the model, so
            // the album section is gone on the next composition.
            val onClose: () -> Unit = remember(viewingAlbum, model) {
              {
                viewingAlbum.value = null
                model.action(action = closeAlbumAction(model))
              }
            }
            TextButton(onClick = onClose) {
              Text("CLOSE ALBUM")
            }
          }
          // withIndex keeps each asset's position in the whole list, not within its row, and the
          // move buttons compare and pass on that position. Rows hold two assets, or one with
          // large text; for example, five assets become rows of indexes [0,1], [2,3] and [4].
          state.value.assets.withIndex().chunked(if (largeText) 1 else 2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
              row.forEach { (index, asset) ->
                Column(modifier = Modifier.weight(1f)) {
                  val openAsset: () -> Unit = remember(selected, asset) { { selected.value = asset } }
                  Card(openAsset, Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    AssetCardContent(model = model, asset = asset, largeText = largeText)
                  }
                  // albumId comes from the library scope, not from viewingAlbum, and the reorder
                  // and remove controls appear only for owners while that scope is an album.
                  val albumId = (state.value.library as? LibraryScope.InAlbum)?.id
                  if (owner && albumId != null) {
                    Row(verticalAlignment = Alignment.Top) {
                      // Using the global index, the first asset cannot move up and the last cannot
                      // move down; for example, with assets 0 to 4, index 4 has move down
                      // disabled.
                      val moveUpEnabled = !state.value.busy && index > 0
                      // index is a remember key, so the handler is rebuilt when an asset shifts
                      // position, and the action always receives the position shown.
                      val moveUp: () -> Unit = remember(model, albumId, asset, state, index) {
                        {
                          model.action(action = moveAssetAction(model, albumId, asset, index, state))
                        }
                      }
                      IconButton(onClick = moveUp, enabled = moveUpEnabled) {
                        MoveUpIcon(asset)
                      }
                      val moveDownEnabled = !state.value.busy && index < state.value.assets.lastIndex
                      val moveDown: () -> Unit = remember(model, albumId, asset, state, index) {
                        {
                          model.action(action = moveDownAction(model, albumId, asset, index, state))
                        }
                      }
                      IconButton(onClick = moveDown, enabled = moveDownEnabled) {
                        MoveDownIcon(asset)
                      }
                    }
                    val onRemove: () -> Unit = remember(model, albumId, asset) {
                      { model.action(action = removeFromAlbumAction(model, albumId, asset)) }
                    }
                    TextButton(onClick = onRemove, enabled = !state.value.busy) {
                      Text("REMOVE FROM ALBUM")
                    }
                  }
                }
              }
              // In two-column mode, an odd last row gets a weighted spacer, so its single card
              // keeps half the width instead of filling the row.
              if (row.size == 1 && !largeText) Spacer(Modifier.weight(1f))
            }
          }
          // The count covers only the assets loaded so far; LOAD MORE appears while the state
          // holds a non-null cursor, and it calls model.more.
          Text("${state.value.assets.size} memories loaded")
          if (state.value.cursor != null) TextButton(onClick = model::more, enabled = !state.value.busy) { Text("LOAD MORE") }
          // The viewingAlbum state itself, not its current value, is handed to
          // deleteMemoriesAction.
          if (owner) {
            val onDeleteMemories: () -> Unit = remember(model, viewingAlbum) {
              { model.action(action = deleteMemoriesAction(model, viewingAlbum)) }
            }
            TextButton(onClick = onDeleteMemories) { Text("DELETE MEMORIES…") }
          }
          // Returning to the whole library is offered whenever the scope is anything other than
          // LibraryScope.All. Like closing an album, it clears viewingAlbum before asking the
          // model to act.
          if (state.value.library != LibraryScope.All) {
            val onAllLibrary: () -> Unit = remember(viewingAlbum, model) {
              {
                viewingAlbum.value = null
                model.action(action = allLibraryAction(model))
              }
            }
            TextButton(onClick = onAllLibrary) { Text("ALL LIBRARY") }
          }
        }

        2 -> {
          // The account tab also requires boot to be non-null, for the header's email.
          val boot = state.value.boot!!
          Header("Make it yours", boot.user.email)
          state.value.entitlement?.let { entitlement ->
            val usedBytes = entitlement.usedBytes + entitlement.reservedBytes
            Text(
              "${Formatter.formatShortFileSize(activity, usedBytes)} of ${Formatter.formatShortFileSize(activity, entitlement.capacityBytes)} originals",
            )
            if (entitlement.reservedBytes > 0L) {
              Text(
                "Uploading or unprocessed: ${Formatter.formatShortFileSize(activity, entitlement.reservedBytes)}",
                style = MaterialTheme.typography.bodySmall,
              )
            }
            // The lambda is keyed on entitlement, so a new entitlement object replaces it together
            // with the usedBytes it captured.
            val fraction = remember(entitlement) {
              {
                usedBytes.toFloat() / entitlement.capacityBytes
              }
            }
            LinearProgressIndicator(
              progress = fraction,
              modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            )
            // The first character is uppercased with the root locale, so the result does not
            // depend on the device language; for example, "family" becomes "Family plan".
            Text(entitlement.tier.replaceFirstChar { it.uppercase(Locale.ROOT) } + " plan")
            // Only the presence of a grace start time is checked; its value is not shown.
            entitlement.graceStartedAt?.let {
              Text("Storage is in its 60-day grace period.", color = MaterialTheme.colorScheme.error)
            }
          }
          // Removal intents are matched against the API session's user id; with no session, only
          // intents whose userId is null would match.
          val pendingCleanup = removals.value.count { it.userId == model.api.session?.user?.id }
          if (pendingCleanup > 0) {
            Text(
              "Cloud cleanup pending: $pendingCleanup. Phone originals have been removed. Retry when online.",
            )
            val cleanupEnabled = !state.value.busy
            val cleanup: () -> Unit = remember(model) { { model.action(action = cleanupAction(model)) } }
            OutlinedButton(onClick = cleanup, enabled = cleanupEnabled) {
              Text("RETRY CLOUD CLEANUP")
            }
          }
          // localBilling chooses between the local billing view and the native subscription view
          // for owners; non-owners see neither.
          if (owner && state.value.localBilling) LocalBillingView(model, state.value.spaceId)
          if (owner && !state.value.localBilling) {
            // provider is null when there is no entitlement, because of the safe call.
            val resession = state.value.entitlement?.provider
            // The manage handler opens the Play Store subscriptions page through the activity with
            // an ACTION_VIEW intent, while onManageNote only posts a message.
            val onManage: () -> Unit = remember(activity) {
              {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"))
                activity.startActivity(intent)
              }
            }
            // This lambda is remembered with no keys, so it keeps the message state captured on
            // its first composition.
            val onManageNote: () -> Unit = remember {
              {
                message.value = "Manage your current subscription in its original purchase channel."
              }
            }
            NativeSubscriptions(
              billing = billing,
              currentProvider = resession,
              onManage = onManage,
              onManagementUnavailable = onManageNote,
            )
          }
          if (owner) {
            // Active frames are owner-only and disabled when there are no frames or the model is
            // busy; the test tag gives UI tests a stable handle on the button.
            val activeFrameEnabled = !state.value.busy && frames.isNotEmpty()
            val openActiveFrames: () -> Unit = remember(activeFramesOpen) { { activeFramesOpen.value = true } }
            TextButton(
              onClick = openActiveFrames,
              modifier = Modifier.testTag("active-frames.open"),
              enabled = activeFrameEnabled,
            ) { Text("ACTIVE FRAMES") }
          }
          if (owner) {
            val onStorage: () -> Unit = remember(storageOpen) { { storageOpen.value = true } }
            TextButton(onClick = onStorage) { Text("STORAGE & HOUSEKEEPING") }
          }
          val onSupport: () -> Unit = remember(supportOpen) { { supportOpen.value = true } }
          TextButton(onClick = onSupport) { Text("HELP & PRIVACY") }
          val onExports: () -> Unit = remember(exportsOpen) { { exportsOpen.value = true } }
          TextButton(onClick = onExports) { Text("DATA EXPORTS") }
          // Delete account is disabled while busy or while a deletion is already running, and the
          // error colour marks it as destructive.
          val deleteEnabled = !state.value.busy && !state.value.deletingAccount
          val deleteColors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
          val deleteAccount: () -> Unit = remember(prompt, model) {
            {
              // The arguments after the field list are positional in Prompt's constructor order,
              // so reordering that constructor changes this dialog.
              prompt.value = Prompt(
                "Delete account",
                listOf(Field("confirm", "Type DELETE")),
                "Your own family space and cloud originals will be permanently deleted. Your contributions to other families will be withdrawn.\n\nExport your data first. Manage any subscription in its purchase channel. Offline frames remove shared content when they reconnect.",
                "Delete account",
                true,
                "DELETE",
                false,
                deleteAccountSubmit(model),
              )
            }
          }
          TextButton(
            onClick = deleteAccount,
            enabled = deleteEnabled,
            colors = deleteColors,
          ) { Text("DELETE ACCOUNT…") }
          // Unlike closing an album, this clears nothing locally; the viewingAlbum and tab states
          // themselves are handed to resetViewingAction.
          val resetViewing: () -> Unit = remember(model, viewingAlbum, tab) { { model.action(action = resetViewingAction(model, viewingAlbum, tab)) } }
          TextButton(onClick = resetViewing) { Text("RESET ALBUM VIEWING") }
          // Log out calls model.logout directly, with no confirmation and no busy check.
          TextButton(onClick = model::logout) { Text("LOG OUT") }
        }

        else -> {}
      }
      // The trailing spacer leaves 100 dp of empty space below the last item of every tab.
      Spacer(Modifier.height(100.dp))
    }
  }
}
