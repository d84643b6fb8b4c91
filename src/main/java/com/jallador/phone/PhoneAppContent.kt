/*
 * Renders the phone app's main screen body, drawing one of three tabs chosen by tab inside the
 * padding it is given. Tab 1 is a three-column lazy grid
 * that shows either album tiles or the open scope's memories along with uploads still in flight.
 * Every other tab value uses one scrolling column, which shows frames and family actions for tab 0
 * and account, billing and cleanup controls for tab 2. All screen state comes in as values that
 * are read during composition. Click handlers only call the caller's callbacks or hand work to
 * model, so the caller's dialogs and sheets react to the changed values.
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
 * The scaffold content of PhoneApp. albumsOnly switches the grid between listing albums and
 * listing memories. owner gates pairing, album management, billing and syncing controls.
 */
@Composable
fun PhoneContent(
    padding: PaddingValues,
    model: PhoneModel,
    activity: MainActivity,
    state: PhoneState,
    tab: Int,
    onTab: (Int) -> Unit,
    frames: List<Frame>,
    queue: List<PendingUpload>,
    removals: List<UploadCancellationIntent>,
    coverChoices: Map<String, String>,
    pairing: PairingProgress?,
    billing: Billing,
    sessionId: String?,
    owner: Boolean,
    compactText: Boolean,
    albumsOnly: Boolean,
    grid: LazyGridState,
    frameScroll: ScrollState,
    accountScroll: ScrollState,
    showAlbums: Boolean,
    onShowAlbums: (Boolean) -> Unit,
    viewingAlbum: String?,
    onViewAlbum: (String?) -> Unit,
    targets: Set<String>,
    onTargets: (Set<String>) -> Unit,
    targetAlbum: String?,
    onTargetAlbum: (String?) -> Unit,
    onSelectAsset: (Asset) -> Unit,
    onSelectFrame: (Frame) -> Unit,
    onEditSettings: (Frame) -> Unit,
    onRemoveUpload: (PendingUpload) -> Unit,
    onPrompt: (Prompt) -> Unit,
    onMessage: (String) -> Unit,
    onUpload: () -> Unit,
    onJoin: () -> Unit,
    onInvite: (String) -> Unit,
    onPairingOptions: () -> Unit,
    onActiveFrames: () -> Unit,
    onStoredOriginals: () -> Unit,
    onSupport: () -> Unit,
    onExports: () -> Unit,
) {
    // Built on every composition and placed as the first item of both the grid and the column,
    // so status stays at the top of every tab.
    val pageStatus: @Composable () -> Unit = { PageStatus(compactText, state) }
    if (tab == 1) {
        // Keeps only uploads made by the logged-in identity into the current space, so another
        // member's queued items or another space's items never show here.
        val familyUploads = queue.filter { item ->
            item.userId == sessionId && item.spaceId == state.spaceId
        }
        // Finished and cancelled uploads leave the upload lane.
        val activeUploads = familyUploads.filter { item ->
            item.state !in listOf("ready", "cancelled")
        }
        // Looks up the open album by id in the latest state so the header shows current data;
        // if the album is no longer in the list, the header keeps its id without a name.
        val album = viewingAlbum?.let { open ->
            state.albums.firstOrNull { it.id == open } ?: Album(open, "", state.spaceId)
        }
        // This is null whenever the loaded library scope is anything other than a single
        // album.
        val albumScope = state.library as? LibraryScope.InAlbum
        // Memories show only when the loaded scope matches the open album. With scope All and
        // no album open, both ids are null, null == null is true, and the whole library's
        // assets show. With album B open while scope is still album A, the ids differ and the
        // list stays empty, so A's assets never appear under B's header.
        val albumMemories = if (
            albumScope?.id == album?.id &&
            !(albumsOnly)
        ) {
            state.assets
        } else {
            emptyList()
        }
        // Fixed three columns; full-width rows opt in with GridItemSpan(maxLineSpan).
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            state = grid,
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
                    onPrompt,
                    model,
                    showAlbums,
                    onShowAlbums,
                    onViewAlbum,
                ) {
                    // Uploading from an open album sends the picked files into that album.
                    onTargetAlbum(album?.id)
                    onUpload()
                }
            }
            // Every item in this grid shares one key space, so the "album:", "upload:" and
            // "memory:" prefixes stop ids from different kinds colliding, which a lazy grid
            // does not allow.
            if (owner && albumsOnly) {
                items(
                    state.albums,
                    key = { "album:${it.id}" },
                    span = { GridItemSpan(maxLineSpan) }
                ) { item ->
                    AlbumTile(
                        item,
                        model,
                        onViewAlbum,
                        frames,
                        onPrompt,
                        state
                    )
                }
            }
            val hasAlbums = state.albums.isNotEmpty()
            // Shown to owners and non-owners alike, while the tiles above are owner-only.
            if (albumsOnly && !hasAlbums) {
                item(span = { GridItemSpan(maxLineSpan) }) { Text("No albums yet.", Modifier.padding(20.dp)) }
            }
            // The preparing note appears only in the unfiltered library view, never inside an
            // album.
            if (
                !albumsOnly && state.library == LibraryScope.All &&
                state.preparing
            ) {
                item(span = { GridItemSpan(maxLineSpan) }) { Text("Preparing your originals…", Modifier.padding(20.dp)) }
            }
            if (
                state.library == LibraryScope.All &&
                !(albumsOnly)
            ) {
                // In-flight uploads come before memories and each take one cell. They show
                // only in the All scope, so an open album never lists them.
                items(activeUploads, key = { "upload:${it.id}" }) { item ->
                    UploadTile(item, model, activity, onRemoveUpload, state)
                }
            }
            // One cell per memory; tapping one is routed through onSelectAsset.
            items(albumMemories, key = { "memory:${it.id}" }) { item ->
                MemoryTile(item, model, onSelectAsset)
            }
            // The footer gets the same list the grid just drew, so what it does with it
            // matches the visible memories.
            if (!albumsOnly) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    MemoriesFooter(
                        albumMemories,
                        model,
                        owner,
                        album,
                        state,
                        onViewAlbum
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
                .verticalScroll(if (tab == 0) frameScroll else accountScroll)
        ) {
            pageStatus()
            when (tab) {
                0 -> {
                    PhoneHeading(
                        "Your frames",
                        action = if (owner && frames.isNotEmpty()) {
                            // Only owners with at least one frame get the heading action. With
                            // no frames, the connect button further down takes its place.
                            { TextButton(onPairingOptions, Modifier.testTag("pairing.open")) { Text("Pair a frame") } }
                        } else {
                            null
                        }
                    )
                    // Only owners see pairing progress. The retry-style callback dismisses the
                    // current pairing and then reopens pairing options, in that order.
                    pairing?.takeIf { owner }?.let {
                        PairingCard(
                            it,
                            {
                                model.dismissPairing()
                                onPairingOptions()
                            },
                            { model.dismissPairing() }
                        )
                    }
                    // key(frame.id) ties each card's composition state to its frame, so state
                    // follows the frame when the list reorders or shrinks. Only index 0 gets
                    // true for the first-card flag.
                    frames.forEachIndexed { frameIndex, frame ->
                        key(frame.id) {
                            // Each callback is remembered with the callbacks and frame it
                            // captures as keys, so the card gets the same lambda instances
                            // across recompositions until the frame or a callback changes.
                            PhoneFrameCard(
                                model.api,
                                frame,
                                frameIndex == 0,
                                coverChoices[model.coverKey(frame.id)],
                                remember(onSelectFrame, frame) { { onSelectFrame(frame) } },
                                remember(onEditSettings, frame) { { onEditSettings(frame) } },
                                remember(
                                    onTargets,
                                    frames,
                                    onTargetAlbum,
                                    onUpload
                                ) {
                                    {
                                        // Every frame becomes a target and no album is chosen.
                                        onTargets(frames.map { it.id }.toSet())
                                        onTargetAlbum(null)
                                        onUpload()
                                    }
                                }
                            )
                        }
                    }
                    // The empty state needs both no frames and no pairing in progress, so it
                    // does not flash while a first frame is pairing.
                    if (frames.isEmpty() && pairing == null) {
                        Text("No frames connected", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Connect your first frame or accept a family invitation.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        if (owner) {
                            Button(
                                onPairingOptions,
                                Modifier
                                    .fillMaxWidth()
                                    .padding(top = 12.dp)
                                    .heightIn(min = 52.dp)
                            ) { Text("Pair a frame") }
                        }
                    }
                    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
                        // Invitations target the first frame whose role is owner or admin. If
                        // there is none, only "Join a family" is offered.
                        val manageable = frames.firstOrNull { it.role == "owner" || it.role == "admin" }
                        if (manageable != null) {
                            PhoneFamilyAction(
                                "Invite family",
                                remember(onInvite, manageable) { { onInvite(manageable.id) } }
                            )
                        }
                        PhoneFamilyAction("Join a family", onJoin)
                    }
                }
                2 -> {
                    // Tab 2 requires boot to be set; if it is null, the !! throws during
                    // composition.
                    val bootState = state.boot!!
                    PhoneHeading("My account", bootState.user.email)
                    // The entitlement card is drawn only when an entitlement exists.
                    state.entitlement?.let {
                        OutlinedCard(
                            Modifier
                                .fillMaxWidth()
                                .padding(bottom = 12.dp)
                        ) { EntitlementDetails(it) }
                    }
                    // Counts cancellation intents that belong to the current session user, so
                    // cleanup left over by another account on this device is not reported.
                    val pendingCleanup = removals.count {
                        it.userId == model.api.session?.user?.id
                    }
                    if (pendingCleanup > 0) {
                        Text("Cloud cleanup pending: $pendingCleanup. Phone originals have been removed. Retry when online.")
                        // Retry runs through model.action and is disabled while the state is
                        // busy.
                        OutlinedButton(
                            { model.action { reconcileAndLoad(model) } },
                            enabled = !state.busy
                        ) { Text("Retry cloud cleanup") }
                    }
                    // localBilling picks exactly one of the two billing views, and both are
                    // for owners only.
                    if (owner && state.localBilling) {
                        LocalBillingView(model, state.spaceId)
                    }
                    if (owner && !state.localBilling) {
                        val provider = state.entitlement?.provider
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
                                onMessage(
                                    "Manage your current subscription in its original purchase channel."
                                )
                            }
                        )
                    }
                    if (owner) {
                        // Disabled while busy or when there are no frames to choose from.
                        PhoneRow(
                            "Choose syncing frames",
                            Icons.Outlined.Wallpaper,
                            Modifier.testTag("active-frames.open"),
                            enabled = !state.busy && frames.isNotEmpty(),
                            onClick = onActiveFrames
                        )
                    }
                    if (owner) {
                        PhoneRow(
                            "Stored originals",
                            Icons.Outlined.Storage,
                            onClick = onStoredOriginals
                        )
                    }
                    // Support and export rows are shown to every member, not just owners; each
                    // one only opens its sheet.
                    PhoneRow("Support preview access", Icons.Outlined.Shield, onClick = onSupport)
                    PhoneRow("Export account data", Icons.Outlined.CloudDownload, onClick = onExports)
                    OutlinedButton(
                        {
                            // Tapping does not delete anything. It sets a prompt with one
                            // "confirm" field, and confirmDeleteAccount runs only when the
                            // prompt is confirmed.
                            onPrompt(Prompt(
                                "Delete account",
                                listOf(Field("confirm", "Type DELETE")),
                                "Your own family space and cloud originals will be permanently deleted. Your contributions to other families will be withdrawn.\n\nExport your data first. Manage any subscription in its purchase channel. Offline frames remove shared content when they reconnect.",
                                "Delete account",
                                true,
                                "DELETE",
                                false,
                                action = { confirmDeleteAccount(model, it) }
                            ))
                        },
                        enabled = !state.busy && !state.deletingAccount,
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                    ) { Text("Delete account…") }
                    // The action receives onShowAlbums, onViewAlbum and onTab, which lets it
                    // change which view and tab are shown.
                    PhoneRow(
                        "My contributions",
                        Icons.AutoMirrored.Outlined.Send,
                        onClick = remember(model, onShowAlbums, onViewAlbum, onTab) {
                            { model.action(work = ShowSubmissionsAction(model, onShowAlbums, onViewAlbum, onTab)) }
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
