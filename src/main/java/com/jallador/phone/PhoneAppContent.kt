/*
 * Renders the phone app's main screen body as a composable function object, drawing one of three
 * tabs chosen by tab.intValue inside the padding it is given. Tab 1 is a three-column lazy grid
 * that shows either album tiles or the open scope's memories along with uploads still in flight.
 * Every other tab value uses one scrolling column, which shows frames and family actions for tab 0
 * and account, billing and cleanup controls for tab 2. All screen state comes in as State and
 * MutableState holders that are read during composition. Click handlers only write to these
 * holders or hand work to model, so the caller's dialogs and sheets react to the changed values.
 */
package com.jallador.phone

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Wallpaper
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jallador.core.Album
import com.jallador.core.Asset
import com.jallador.core.Frame
import com.jallador.core.PendingUpload
import com.jallador.core.UploadCancellationIntent

/**
 * Implements a composable (PaddingValues) -> Unit, so an instance can be passed wherever scaffold
 * content is expected. albumsOnly switches the grid between listing albums and listing memories.
 * owner gates pairing, album management, billing and syncing controls.
 */
private class PhoneAppContent(
    private val albumsOnly: Boolean,
    private val albumGrid: LazyGridState,
    private val state: State<PhoneState>,
    private val owner: Boolean,
    private val prompt: MutableState<Prompt?>,
    private val model: PhoneModel,
    private val frames: List<Frame>,
    private val showAlbums: MutableState<Boolean>,
    private val viewingAlbum: MutableState<Album?>,
    private val activity: MainActivity,
    private val removingUpload: MutableState<PendingUpload?>,
    private val selected: MutableState<Asset?>,
    private val frameScroll: ScrollState,
    private val accountScroll: ScrollState,
    private val largeText: Boolean,
    private val tab: MutableIntState,
    private val queue: State<List<PendingUpload>>,
    private val loginIdentity: String,
    private val pairingOptions: MutableState<Boolean>,
    private val billing: Billing,
    private val activeFramesOpen: MutableState<Boolean>,
    private val storageOpen: MutableState<Boolean>,
    private val supportOpen: MutableState<Boolean>,
    private val exportsOpen: MutableState<Boolean>,
    private val pairing: State<PairingProgress?>,
    private val selectedFrame: MutableState<Frame?>,
    private val editingSettings: MutableState<Frame?>,
    private val targets: MutableState<Set<String>>,
    private val targetAlbum: MutableState<String?>,
    private val uploadOpen: MutableState<Boolean>,
    private val coverChoices: State<Map<String, String>>,
    private val joinOpen: MutableState<Boolean>,
    private val inviteFrameId: MutableState<String?>,
    private val removals: State<List<UploadCancellationIntent>>,
    private val message: MutableState<String?>
) : @Composable (PaddingValues) -> Unit {
@Composable
    override fun invoke(padding: PaddingValues) {
        // Built on every composition and placed as the first item of both the grid and the column,
        // so status stays at the top of every tab.
        val pageStatus = PageStatus(largeText, state)
        if (tab.intValue == 1) {
            // Keeps only uploads made by the logged-in identity into the current space, so another
            // member's queued items or another space's items never show here.
            val familyUploads = queue.value.filter { item ->
                item.userId == loginIdentity && item.spaceId == state.value.spaceId
            }
            // Finished and cancelled uploads leave the upload lane.
            val activeUploads = familyUploads.filter { item ->
                item.state !in listOf("ready", "cancelled")
            }
            // Looks up the open album again by id in the latest state so the header shows current
            // data; if the album is no longer in the list, the copy held in viewingAlbum is used
            // as it is.
            val album = viewingAlbum.value?.let { open ->
                state.value.albums.firstOrNull { it.id == open.id } ?: open
            }
            // This is null whenever the loaded library scope is anything other than a single
            // album.
            val albumScope = state.value.library as? LibraryScope.InAlbum
            // Memories show only when the loaded scope matches the open album. With scope All and
            // no album open, both ids are null, null == null is true, and the whole library's
            // assets show. With album B open while scope is still album A, the ids differ and the
            // list stays empty, so A's assets never appear under B's header.
            val albumMemories = if (
                albumScope?.id == album?.id &&
                !(albumsOnly)
            ) {
                state.value.assets
            } else {
                emptyList()
            }
            // Fixed three columns; full-width rows opt in with GridItemSpan(maxLineSpan).
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                state = albumGrid,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .testTag("memories.grid"),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                item(span = { GridItemSpan(maxLineSpan) }) { pageStatus() }
                item(span = { GridItemSpan(maxLineSpan) }) {
                    // Always present as the second full-width row, whether album tiles or memories
                    // follow.
                    AlbumHeader(
                        album,
                        albumsOnly,
                        owner,
                        state,
                        prompt,
                        model,
                        frames,
                        showAlbums,
                        viewingAlbum
                    )
                }
                // Every item in this grid shares one key space, so the "album:", "upload:" and
                // "memory:" prefixes stop ids from different kinds colliding, which a lazy grid
                // does not allow.
                if (owner && albumsOnly) {
                    items(
                        state.value.albums,
                        key = { "album:${it.id}" },
                        span = { GridItemSpan(maxLineSpan) }
                    ) { item ->
                        AlbumTile(
                            item,
                            model,
                            viewingAlbum,
                            frames,
                            prompt,
                            state
                        )
                    }
                }
                val hasAlbums = state.value.albums.isNotEmpty()
                // Shown to owners and non-owners alike, while the tiles above are owner-only.
                if (albumsOnly && !hasAlbums) {
                    item(span = { GridItemSpan(maxLineSpan) }) { EmptyAlbumsNote() }
                }
                // The preparing note appears only in the unfiltered library view, never inside an
                // album.
                if (
                    !albumsOnly && state.value.library == LibraryScope.All &&
                    state.value.preparing
                ) {
                    item(span = { GridItemSpan(maxLineSpan) }) { PreparingLibraryNote() }
                }
                if (
                    state.value.library == LibraryScope.All &&
                    !(albumsOnly)
                ) {
                    // In-flight uploads come before memories and each take one cell. They show
                    // only in the All scope, so an open album never lists them.
                    items(activeUploads, key = { "upload:${it.id}" }) { item ->
                        UploadTile(item, model, activity, removingUpload, state)
                    }
                }
                val rowMemories = albumMemories
                // One cell per memory; tapping one is routed through the selected holder.
                items(rowMemories, key = { "memory:${it.id}" }) { item ->
                    MemoryTile(item, model, selected)
                }
                // The footer gets the same list the grid just drew, so what it does with it
                // matches the visible memories.
                if (!albumsOnly) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        MemoriesFooter(
                            rowMemories,
                            model,
                            owner,
                            album,
                            state
                        )
                    }
                }
            }
        } else {
            // Each tab passes its own ScrollState, so switching between tab 0 and tab 2 keeps each
            // one's scroll position.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 20.dp)
                    .verticalScroll(if (tab.intValue == 0) frameScroll else accountScroll)
            ) {
                pageStatus()
                when (tab.intValue) {
                    0 -> {
                        PhoneHeading(
                            "Your frames",
                            action = if (owner && frames.isNotEmpty()) {
                                // Only owners with at least one frame get the heading action. With
                                // no frames, the connect button further down takes its place.
                                HeadingAction(pairingOptions)
                            } else {
                                null
                            }
                        )
                        // Only owners see pairing progress. The retry-style callback dismisses the
                        // current pairing and then reopens pairing options, in that order.
                        pairing.value?.takeIf { owner }?.let {
                            PairingCard(
                                it,
                                {
                                    model.dismissPairing()
                                    pairingOptions.value = true
                                },
                                PairingCancel(model)
                            )
                        }
                        // key(frame.id) ties each card's composition state to its frame, so state
                        // follows the frame when the list reorders or shrinks. Only index 0 gets
                        // true for the first-card flag.
                        frames.forEachIndexed { frameIndex, frame ->
                            key(frame.id) {
                                // Each callback is remembered with the holders and frame it
                                // captures as keys, so the card gets the same lambda instances
                                // across recompositions until the frame or a holder changes.
                                PhoneFrameCard(
                                    model.api,
                                    frame,
                                    frameIndex == 0,
                                    coverChoices.value[model.coverKey(frame.id)],
                                    remember(selectedFrame, frame) { { selectedFrame.value = frame } },
                                    remember(editingSettings, frame) { { editingSettings.value = frame } },
                                    remember(
                                        targets,
                                        frames,
                                        targetAlbum,
                                        uploadOpen
                                    ) { { openUpload(frames, targets, targetAlbum, uploadOpen) } }
                                )
                            }
                        }
                        // The empty state needs both no frames and no pairing in progress, so it
                        // does not flash while a first frame is pairing.
                        if (frames.isEmpty() && pairing.value == null) {
                            Text("No frames connected", style = MaterialTheme.typography.titleMedium)
                            Text(
                                "Connect your first frame or accept a family invitation.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            if (owner) {
                                Button(
                                    { pairingOptions.value = true },
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(top = 12.dp)
                                        .heightIn(min = 52.dp)
                                ) { ConnectFrameLabel() }
                            }
                        }
                        Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
                            // Invitations target the first frame whose role is owner or admin. If
                            // there is none, only "Join a family" is offered.
                            val manageable = frames.firstOrNull { it.role == "owner" || it.role == "admin" }
                            if (manageable != null) {
                                PhoneFamilyAction(
                                    "Invite family",
                                    remember(inviteFrameId, manageable) { { inviteFrameId.value = manageable.id } }
                                )
                            }
                            PhoneFamilyAction("Join a family", remember(joinOpen) { { joinOpen.value = true } })
                        }
                    }
                    2 -> {
                        // Tab 2 requires boot to be set; if it is null, the !! throws during
                        // composition.
                        val bootState = state.value.boot!!
                        Header("My account", bootState.user.email)
                        // The entitlement card is drawn only when an entitlement exists.
                        state.value.entitlement?.let {
                            OutlinedCard(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 12.dp)
                            ) { EntitlementDetails(it, activity) }
                        }
                        // Counts cancellation intents that belong to the current session user, so
                        // cleanup left over by another account on this device is not reported.
                        val pendingCleanup = removals.value.count {
                            it.userId == model.api.session?.user?.id
                        }
                        if (pendingCleanup > 0) {
                            Text("Cloud cleanup pending: $pendingCleanup. Phone originals have been removed. Retry when online.")
                            // Retry runs through model.action and is disabled while the state is
                            // busy.
                            OutlinedButton(
                                { model.action(block = RetryCleanup(model)) },
                                enabled = !state.value.busy
                            ) { CleanupRetryLabel() }
                        }
                        // localBilling picks exactly one of the two billing views, and both are
                        // for owners only.
                        if (owner && state.value.localBilling) {
                            LocalBillingView(model, state.value.spaceId)
                        }
                        if (owner && !state.value.localBilling) {
                            val provider = state.value.entitlement?.provider
                            NativeSubscriptions(
                                billing,
                                provider,
                                {
                                    // The first callback opens the store's subscription management
                                    // page through an ACTION_VIEW intent started from the
                                    // activity.
                                    activity.startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/account/subscriptions")
                                        )
                                    )
                                },
                                {
                                    // The second callback only sets a message for the caller to
                                    // show; it opens nothing.
                                    message.value =
                                        "Manage your current subscription in its original purchase channel."
                                }
                            )
                        }
                        if (owner) {
                            // Disabled while busy or when there are no frames to choose from.
                            PhoneRow(
                                "Choose syncing frames",
                                Icons.Outlined.Wallpaper,
                                Modifier.testTag("active-frames.open"),
                                enabled = !state.value.busy && frames.isNotEmpty(),
                                onClick = remember(activeFramesOpen) { { activeFramesOpen.value = true } }
                            )
                        }
                        if (owner) {
                            PhoneRow(
                                "Stored originals",
                                Icons.Outlined.Storage,
                                onClick = remember(storageOpen) { { storageOpen.value = true } }
                            )
                        }
                        // Support and export rows are shown to every member, not just owners; each
                        // one only opens its sheet.
                        PhoneRow("Support preview access", Icons.Outlined.Shield, onClick = remember(supportOpen) { { supportOpen.value = true } })
                        PhoneRow("Export account data", Icons.Outlined.CloudDownload, onClick = remember(exportsOpen) { { exportsOpen.value = true } })
                        OutlinedButton(
                            {
                                // Tapping does not delete anything. It sets a prompt with one
                                // "confirm" field, and DeleteAccountAction runs only when the
                                // prompt is confirmed.
                                prompt.value = Prompt(
                                    "Delete account",
                                    listOf(Field("confirm", "Type DELETE")),
                                    "Your own family space and cloud originals will be permanently deleted. Your contributions to other families will be withdrawn.\n\nExport your data first. Manage any subscription in its purchase channel. Offline frames remove shared content when they reconnect.",
                                    "Delete account",
                                    true,
                                    "DELETE",
                                    false,
                                    action = DeleteAccountAction(model)
                                )
                            },
                            enabled = !state.value.busy && !state.value.deletingAccount,
                            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                        ) { DeleteAccountLabel() }
                        // The action receives showAlbums, viewingAlbum and tab, which lets it
                        // change which view and tab are shown.
                        PhoneRow(
                            "My contributions",
                            Icons.AutoMirrored.Outlined.Send,
                            onClick = remember(model, showAlbums, viewingAlbum, tab) {
                                { model.action(block = ContributionsAction(model, showAlbums, viewingAlbum, tab)) }
                            }
                        )
                        PhoneRow("Sign out", Icons.AutoMirrored.Outlined.Logout, onClick = remember(model) { { model.logout() } })
                    }
                }
                // Bottom spacing, so the last row does not sit flush against the end of the
                // scrolled content.
                Spacer(Modifier.height(28.dp))
            }
        }
}
}
