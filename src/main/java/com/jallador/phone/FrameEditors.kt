/*
 * Provides the phone screens that edit one frame: its name and playback settings, its cover photo,
 * and how a single photo is cropped for that frame. PlaybackSettingsSheet holds unsaved copies of
 * the name and settings and hosts the cover picker and the other editors. It saves through the
 * model only while the same account is still signed in. FrameCropSheet keeps its working values in
 * a FrameCropEditor tied to one asset and frame, and lets gestures, sliders and choice rows change
 * them. It draws a live preview from those values and closes itself when the space or account it
 * was opened for changes. EditorChoices and EditorSwitch are the shared row controls. The weather
 * search builds an encoded query path and decodes the raw JSON reply into locations.
 */
package com.jallador.phone

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jallador.core.Algorithm
import com.jallador.core.Api
import com.jallador.core.Asset
import com.jallador.core.Frame
import com.jallador.core.FrameSettings
import com.jallador.core.WeatherLocation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.decodeFromJsonElement
import java.net.URLEncoder
import java.util.UUID

/**
 * Draws a titled radio group in which each choice is a (stored value, shown name) pair. The row
 * whose stored value equals value is marked selected, and a tap reports that stored value through
 * changed. If value matches no pair, no row is selected, and if two pairs share a value, both show
 * as selected.
 */
@Composable
private fun EditorChoices(
    label: String,
    value: String,
    choices: List<Pair<String, String>>,
    enabled: Boolean = true,
    changed: (String) -> Unit,
) {
    // The title is plain text and is not tied to the group in semantics, so each row carries its
    // own radio role.
    Text(label, style = MaterialTheme.typography.titleSmall)
    // The whole row is the touch and accessibility target. The RadioButton gets a null onClick so
    // it does not add a second click target or announce itself twice.
    choices.forEach { (choice, name) ->
        Row(
            Modifier
                .fillMaxWidth()
                .selectable(
                    selected = value == choice,
                    enabled = enabled,
                    role = Role.RadioButton,
                    onClick = { changed(choice) },
                )
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { RadioButton(selected = value == choice, onClick = null, enabled = enabled); Text(name) }
    }
}

/**
 * Draws a full-width row that toggles a Boolean. The row owns the toggle semantics and the Switch
 * only shows the state, which is why its onCheckedChange is null.
 */
@Composable
private fun EditorSwitch(title: String, value: Boolean, changed: (Boolean) -> Unit) {
    // The weight on the title pushes the switch to the end of the row, however long the title is.
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value, role = Role.Switch, onValueChange = changed),
        verticalAlignment = Alignment.CenterVertically,
    ) { Text(title, Modifier.weight(1f)); Switch(checked = value, onCheckedChange = null) }
}

/**
 * Lets the user edit a frame's name and settings in memory and saves both in one call. Leaving
 * with unsaved or invalid edits asks for confirmation first.
 */
@Composable
fun PlaybackSettingsSheet(frame: Frame, model: PhoneModel, close: () -> Unit) {
    // This draft and the two below are keyed on frame.id, so opening the page for a different
    // frame starts from that frame's values. Recompositions for the same frame keep the user's
    // edits.
    var name by remember(frame.id) { mutableStateOf(frame.name) }
    var settings by remember(frame.id) { mutableStateOf(frame.settings) }
    // This is the revision the edits start from, and it is passed to saveSettings. A frame with no
    // recorded revision starts at 1.
    var base by remember(frame.id) { mutableLongStateOf(frame.settingsRevision ?: 1L) }
    // These flags are not keyed on the frame, so a shown error or an open discard dialog stays
    // when the frame changes.
    var valid by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var discard by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The signed-in user and account generation are captured once, when the page first opens. A
    // save later compares them with the live values to detect a sign-out or account switch in
    // between.
    val owner = remember { model.api.session?.user?.id }
    val generation = remember { model.api.accountGeneration }
    // A new id is made only when name, settings or base change. Repeated save attempts with
    // unchanged input therefore send the same requestId.
    val requestId = remember(name, settings, base) { UUID.randomUUID().toString() }
    // This runs for the page's back action. It does nothing while a save is running. It closes at
    // once only if nothing changed and the name is valid, and otherwise it opens the discard
    // dialog.
    fun leave() {
        if (saving) return
        if (name == frame.name && settings == frame.settings && valid) close() else discard = true
    }
    // Because ::leave is passed as the back handler, leaving the page goes through the same checks
    // as the discard dialog.
    DetailPage("Frame settings", ::leave) {
        val focus = LocalFocusManager.current
        val keyboard = LocalSoftwareKeyboardController.current
        Scaffold(
            bottomBar = {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // During a save, a spinner replaces the button, so a second save cannot start
                    // until the first one ends.
                    if (saving) CircularProgressIndicator(Modifier.padding(end = 12.dp))
                    else Button(
                        modifier = Modifier.testTag("frame.save"),
                        enabled = valid && (name != frame.name || settings != frame.settings),
                        onClick = {
                            focus.clearFocus(); keyboard?.hide()
                            saving = true; error = null
                            scope.launch {
                                // The frame is looked up again in the live list, because it may
                                // have been removed while the page was open.
                                val live = model.frames.firstOrNull { it.id == frame.id }
                                // If the user or account generation no longer matches the captured
                                // values, the save is refused and nothing is sent.
                                if (model.api.session?.user?.id != owner || model.api.accountGeneration != generation) {
                                    error = "Sign in again to save these frame settings."
                                    saving = false
                                } else if (live == null) {
                                    // If the frame no longer exists, the discard dialog is shown
                                    // so the user can only leave or keep looking, since there is
                                    // nothing to save to.
                                    discard = true
                                    saving = false
                                } else {
                                    // saveSettings gives back an error message or null. Null means
                                    // success, and only then does the page close. A message stays
                                    // shown and the draft is kept.
                                    error = model.saveSettings(frame.id, name, settings, base, requestId)
                                    saving = false
                                    if (error == null) close()
                                }
                            }
                        },
                    ) { Text("Save") }
                }
            },
        ) { padding ->
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .imePadding()
                    .padding(16.dp),
            ) {
                // While a save is running, the cover button is disabled, like the other editors
                // below.
                FrameCoverSetting(frame, model, !saving)
                // The names of every other frame are passed in, with this frame left out of that
                // set. The editor reports validity through the last lambda, and that result gates
                // the Save button and leave().
                SettingsEditor(
                    "Frame name",
                    name,
                    model.frames.filter { it.id != frame.id }.map { it.name }.toSet(),
                    enabled = !saving,
                    changed = { name = it },
                ) { valid = it }
                // Each change replaces the whole settings value, so the equality checks against
                // frame.settings compare complete values.
                FrameSettingsEditor(settings, enabled = !saving, search = { searchWeatherLocations(model, frame, it) }) { settings = it }
                // The error stays on screen until the next save attempt clears it.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
    // The dialog sits outside DetailPage so it draws over the page. Discard calls close directly
    // and skips leave(), so unsaved edits are dropped without another check.
    if (discard) AlertDialog(
        onDismissRequest = { discard = false },
        confirmButton = { OutlinedButton(onClick = close) { Text("Discard") } },
        dismissButton = { OutlinedButton(onClick = { discard = false }) { Text("Keep editing") } },
        title = { Text("Discard changes?") },
    )
}

/**
 * Shows whether the frame's cover is automatic or fixed, and opens a picker that stores either a
 * photo id or null. Null means the frame rotates its photos.
 */
@Composable
fun FrameCoverSetting(frame: Frame, model: PhoneModel, enabled: Boolean) {
    val choices by model.coverChoices.collectAsState()
    // The cover is read from the model's shared map through coverKey. A missing entry counts as
    // automatic.
    val cover = choices[model.coverKey(frame.id)]
    // Keying on frame.id closes a picker left open when the shown frame changes.
    var open by remember(frame.id) { mutableStateOf(false) }
    OutlinedButton(
        onClick = { open = true },
        modifier = Modifier.padding(horizontal = 20.dp),
        enabled = enabled,
    ) { Text(if (cover == null) "Frame cover \u00b7 Automatic" else "Frame cover \u00b7 Fixed photo") }
    // Everything below runs only while the picker is open. The photo list is fetched for the
    // frame's current revision each time it opens.
    if (open) {
        val photos = coverPhotos(model.api, coverContentPath(frame), frame.revision)
        // This is remembered inside the open branch, so it leaves composition when the picker
        // closes. Each time it reopens, the selection starts again from the current cover.
        var selected by remember(frame.id) { mutableStateOf(cover) }
        // Save is enabled for automatic or for a photo still in the fetched list. A stored cover
        // whose photo is gone must be changed before saving.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                Button(
                    onClick = {
                        model.saveCover(frame.id, selected)
                        open = false
                    },
                    enabled = selected == null || photos.any { it.id == selected },
                ) { Text("Save") }
            },
            dismissButton = { OutlinedButton(onClick = { open = false }) { Text("Close") } },
            title = { Text("Frame cover") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The automatic option comes first and is always available, even when the
                    // frame has no photos.
                    Row(
                        Modifier.fillMaxWidth()
                            .selectable(
                                selected = selected == null,
                                role = Role.RadioButton,
                                onClick = { selected = null },
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = selected == null, onClick = null)
                        Text("Rotate frame photos")
                    }
                    // With no photos, a hint replaces the grid, so automatic is the only choice.
                    if (photos.isEmpty()) Text("Photos sent to this frame will appear here.")
                    else LazyVerticalGrid(
                        GridCells.Fixed(3),
                        Modifier.heightIn(max = 320.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Photo ids are used as keys so rows keep their identity when the list
                        // changes. The grid is capped at 320dp so it scrolls inside the dialog.
                        items(photos, key = { it.id }) { photo ->
                            Row(
                                Modifier.fillMaxWidth()
                                    .selectable(
                                        selected = selected == photo.id,
                                        role = Role.RadioButton,
                                        onClick = { selected = photo.id },
                                    ),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(selected = selected == photo.id, onClick = null)
                                // A blank caption is shown as "Photo" so every row has a readable
                                // label.
                                Text(photo.caption.ifBlank { "Photo" })
                            }
                        }
                    }
                }
            },
        )
    }
}

/**
 * Shows a bottom sheet for adjusting how one asset appears on one frame. The user can edit the
 * fit, the focus point, the zoom and the caption. The editor object holds all of this state and
 * does the loading and saving.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FrameCropSheet(asset: Asset, frame: Frame, model: PhoneModel, close: () -> Unit) {
    val scroll = rememberScrollState()
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    // A new editor is made when the asset, frame or model changes. It gets this composition's
    // scope, so its work ends when the sheet leaves.
    val editor = remember(asset.id, frame.id, model) { FrameCropEditor(asset, frame, model, scope) }
    // Effects and callbacks that started earlier always call the newest close lambda, not the one
    // captured when they began.
    val latestClose by rememberUpdatedState(close)
    val state by model.state.collectAsState()
    // The editor is released when it is replaced or the sheet leaves composition. Loading starts
    // once for each editor.
    DisposableEffect(editor) { onDispose { editor.release() } }
    LaunchedEffect(editor) { editor.load() }
    // This reruns whenever the space, the signed-in user, the account generation or the server
    // changes. If the editor no longer reports itself as owned, it is closed along with the sheet.
    LaunchedEffect(state.spaceId, state.boot?.user?.id, model.api.accountGeneration, model.api.baseUrl) {
        if (!editor.owned) {
            editor.close(); latestClose()
        }
    }
    // Waiting one frame lets the new error text lay out, so maxValue includes it when the column
    // scrolls to the bottom to show it.
    LaunchedEffect(editor.error) { if (editor.error != null) { withFrameNanos {}; scroll.animateScrollTo(scroll.maxValue) } }
    // While a save runs, both outside taps and the sheet's own state change to Hidden are refused,
    // so the sheet cannot be dismissed in the middle of a save.
    ModalBottomSheet(
        onDismissRequest = { if (!editor.saving) latestClose() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true) { value ->
            value != SheetValue.Hidden || !editor.saving
        },
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(24.dp)
                .verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Adjust photo", style = MaterialTheme.typography.headlineSmall)
            Text("Preview on ${frame.name}")
            // The preview and crop controls exist only once the presentation has loaded.
            val presentation = editor.presentation
            if (presentation != null) {
                BoxWithConstraints(
                    Modifier
                        .fillMaxWidth()
                        .height(260.dp)
                        .testTag("crop.preview")
                        .semantics {
                            // The preview's state is announced by its load outcome. An image error
                            // wins over loading.
                            stateDescription = when {
                                editor.imageError != null -> "Preview unavailable"
                                editor.image == null -> "Loading preview"
                                else -> "Preview ready"
                            }
                        },
                ) {
                    val ratio = presentation.aspectRatio?.toFloat()
                    // The box fills the width unless that would overflow the height. For example,
                    // at 360x260dp a ratio of 1.6 needs 416dp of width, so it uses 360dp, while a
                    // ratio of 1.0 gives 260dp. With no ratio, the box takes the full width and
                    // the container's own shape.
                    val width = if (ratio == null || maxHeight.value * ratio > maxWidth.value) maxWidth else (maxHeight.value * ratio).dp
                    // The Box below hides this scope's receiver, so its bounds are kept as locals.
                    val maxWidth = maxWidth
                    val maxHeight = maxHeight
                    Box(
                        Modifier
                            .align(Alignment.Center)
                            .width(width)
                            .aspectRatio(ratio ?: (maxWidth.value / maxHeight.value))
                            .clipToBounds()
                            .background(Color.Black)
                            .scrollable(
                                rememberScrollableState { delta ->
                                    val min = if (editor.fit == "cover") 1.0 else presentation.minZoom
                                    // A vertical scroll changes the zoom by a factor of
                                    // exp(-delta/500). For example, delta -100 multiplies the zoom
                                    // by about 1.22. The result is clamped between the mode's
                                    // minimum and presentation.maxZoom. In cover mode the minimum
                                    // is 1.0.
                                    editor.zoom = (editor.zoom * kotlin.math.exp(-delta / 500.0))
                                        .coerceIn(min, presentation.maxZoom)
                                    // Returning the whole delta marks it consumed, so the outer
                                    // column does not scroll at the same time.
                                    delta
                                },
                                Orientation.Vertical,
                            )
                            .pointerInput(editor) {
                                // Dragging moves the focus point. When the drag ends or is
                                // cancelled, the editor finishes any automation state the drag
                                // changed.
                                detectDragGestures(
                                    onDragEnd = { editor.finishAutomation() },
                                    onDragCancel = editor::finishAutomation,
                                ) { change, amount ->
                                    change.consume()
                                    // span is the distance that drags are measured against. In
                                    // cover mode it grows with the preview's pixel width and with
                                    // the zoom. In the other mode it is the presentation's fixed
                                    // working span.
                                    val span = if (editor.fit == "cover") size.width.toDouble() * presentation.workingSpan / 1600.0 * editor.zoom else presentation.workingSpan.toDouble()
                                    if (span > 0) {
                                        val width = if (editor.fit == "cover") presentation.size.width.toDouble() else presentation.workingSize.width.toDouble()
                                        val defaultX = if (editor.fit == "cover") presentation.defaultX else 0.5
                                        val keepsWholePhoto = editor.fit != "cover" && presentation.algorithm == Algorithm.SIMPLE_SCALE
                                        // range is how far a full move from 0 to 1 travels. It
                                        // shrinks as the zoom grows, so the same finger movement
                                        // moves the focus further when zoomed in.
                                        val range = if (keepsWholePhoto) span * width / editor.zoom else span * (width - presentation.size.width) / editor.zoom
                                        // In this mode, the offset is set here in pixels from the
                                        // position, because the alignment bias below stays 0
                                        // outside cover mode.
                                        if (keepsWholePhoto) {
                                            val center = (1.0 - range / span) / 2.0
                                            editor.panX = (center + 0.5 - editor.x) * span
                                            editor.panY = (center + 0.5 - editor.y) * span
                                        }
                                        // Below the 0.001 threshold, dividing by range would throw
                                        // the position to an edge on the smallest drag, so the
                                        // axis is left unchanged. For example, with a range of
                                        // 400, a 40px drag moves x by 0.1, clamped to 0..1.
                                        if (range > 0.001) {
                                            editor.x = (editor.x + amount.x / range).coerceIn(0.0, 1.0)
                                            // Positions within 0.002 of an edge are stored as 0 or
                                            // 1. Positions within 0.002 of the default are stored
                                            // as null, and any other position is stored as 2.
                                            editor.xAutomation = when {
                                                editor.x <= 0.002 -> 0
                                                editor.x >= 0.998 -> 1
                                                kotlin.math.abs(editor.x - defaultX) <= 0.002 -> null
                                                else -> 2
                                            }
                                        }
                                        // The vertical axis uses the same range and edge rules,
                                        // but measures against presentation.defaultY.
                                        if (range > 0.001) {
                                            editor.y = (editor.y + amount.y / range).coerceIn(0.0, 1.0)
                                            editor.yAutomation = when {
                                                editor.y <= 0.002 -> 0
                                                editor.y >= 0.998 -> 1
                                                kotlin.math.abs(editor.y - presentation.defaultY) <= 0.002 -> null
                                                else -> 2
                                            }
                                        }
                                    }
                                }
                            },
                    ) {
                        val image = editor.image
                        if (image != null) {
                            // In cover mode the image is made large enough to fill the box. In the
                            // other mode it is made small enough to fit. For example, an image
                            // with aspect 1.5 in a box of 1.6 is made the box's width wide and
                            // width/1.5 tall. That overflows the height in cover mode and is
                            // cropped.
                            val aspect = image.width.toDouble() / image.height
                            val layoutAspect = ratio ?: (maxWidth.value / maxHeight.value)
                            val boxHeight = width.value / layoutAspect
                            val imageWidth = if (editor.fit == "cover") {
                                if (aspect >= layoutAspect) boxHeight * aspect else width.value.toDouble()
                            } else {
                                if (aspect >= layoutAspect) width.value.toDouble() else boxHeight * aspect
                            }
                            // The unbounded wrap and requiredSize let the image grow past the
                            // clipped box. In cover mode the bias maps a position of 0..1 to
                            // -1..1, so x = 0.75 gives a bias of 0.5.
                            Image(
                                image.bitmap,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .wrapContentSize(
                                        BiasAlignment(
                                            if (editor.fit == "cover") ((editor.x.toFloat() - 0.5f) * 2f) else 0f,
                                            if (editor.fit == "cover") ((editor.y.toFloat() - 0.5f) * 2f) else 0f,
                                        ),
                                        unbounded = true,
                                    )
                                    .requiredSize(imageWidth.dp, (imageWidth / aspect).dp)
                                    .graphicsLayer {
                                        // The pan and zoom are applied as a drawing transform, so
                                        // dragging and zooming do not trigger a new layout.
                                        translationX = editor.panX.toFloat()
                                        translationY = editor.panY.toFloat()
                                        scaleX = editor.zoom.toFloat()
                                        scaleY = editor.zoom.toFloat()
                                    },
                            )
                        }
                        // When there is an image error, its text replaces the spinner, and the
                        // polite live region announces it. The spinner shows only while the image
                        // has neither loaded nor failed.
                        val description = editor.imageError
                        if (description != null) Text(
                            description,
                            modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
                            color = Color.White,
                            textAlign = TextAlign.Center,
                        )
                        else if (editor.image == null) CircularProgressIndicator(
                            Modifier.align(Alignment.Center),
                            color = Color.White,
                        )
                    }
                }
                // This note appears when the frame gives no shape, so the preview uses the
                // container's proportions instead.
                if (presentation.aspectRatio == null) Text(
                    "Preview uses a standard frame shape.",
                    style = MaterialTheme.typography.bodySmall,
                )
                editor.imageError?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                    // This retries only the image, through load(false). The Retry at the bottom
                    // calls load() to retry the whole presentation.
                    OutlinedButton(onClick = { editor.load(false) }, enabled = editor.editable) {
                        Text("Retry")
                    }
                }
                OutlinedTextField(
                    value = editor.caption,
                    onValueChange = { editor.caption = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = editor.editable,
                    label = { Text("Caption") },
                )
                OutlinedButton(onClick = { editor.close() }, enabled = editor.editable) { Text("Cancel") }
                // The fit, focus sliders and Center button appear only when the presentation
                // allows crop editing. The sliders use the default 0..1 range, which matches x and
                // y.
                if (presentation.canEditCrop) {
                    EditorChoices(
                        "Photo display",
                        editor.fit,
                        listOf("contain" to "Complete photo", "cover" to "Fill screen"),
                        editor.editable,
                    ) { editor.fit = it }
                    if (editor.fit == "cover") {
                        Text("Horizontal focus")
                        Slider(
                            editor.x.toFloat(),
                            { editor.x = it.toDouble() },
                            modifier = Modifier
                                .testTag("crop.horizontal")
                                .semantics { contentDescription = "Horizontal focus" },
                            enabled = editor.editable,
                        )
                        Text("Vertical focus")
                        Slider(
                            editor.y.toFloat(),
                            { editor.y = it.toDouble() },
                            modifier = Modifier
                                .testTag("crop.vertical")
                                .semantics { contentDescription = "Vertical focus" },
                            enabled = editor.editable,
                        )
                    }
                    // Center puts both axes at 0.5. That may differ from the presentation's own
                    // defaults, which the drag code uses for the null automation case.
                    OutlinedButton(
                        onClick = {
                            editor.x = 0.5
                            editor.y = 0.5
                        },
                        enabled = editor.editable,
                    ) { Text("Center") }
                }
            }
            // The spinner shows only while the presentation is still loading and no error has
            // appeared.
            if (presentation == null && editor.error == null) CircularProgressIndicator()
            editor.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
                // This retry is disabled while a save or a presentation load is already running.
                OutlinedButton(onClick = { editor.load() }, enabled = !editor.saving && !editor.loadingPresentation) {
                    Text("Retry")
                }
            }
            // Focus is cleared and the keyboard hidden before the save starts. The sheet closes
            // only through the callback that save receives, never at once.
            Button(onClick = {
                focus.clearFocus()
                keyboard?.hide()
                editor.save { latestClose() }
            }, enabled = editor.canSave) { Text("Save") }
            // Close first closes the editor, then dismisses the sheet. It is disabled during a
            // save, like the sheet's own dismissal.
            OutlinedButton(
                onClick = {
                    editor.close()
                    latestClose()
                },
                enabled = !editor.saving,
            ) { Text("Close") }
            // The spacer leaves room under the last button at the bottom of the sheet.
            Spacer(Modifier.height(32.dp))
        }
    }
}

/** Looks up weather locations matching [q] for the given frame. */
private suspend fun searchWeatherLocations(
    model: PhoneModel, frame: Frame, q: String,
): List<WeatherLocation> {
    val api = model.api
    // URLEncoder uses form encoding, so "New York" becomes "New+York" and "&" becomes "%26", and
    // the search text cannot break the query string.
    val path = "frames/${frame.id}/weather/locations?q=${URLEncoder.encode(q, "UTF-8")}"
    // retry = false makes a failed lookup fail at once without retrying, and the element type to
    // decode comes from the declared return type.
    return api.json.decodeFromJsonElement(api.raw(path, retry = false))
}

/**
 * The frame name field. A name is valid when it is not blank, fits the server's 60 characters and
 * no other frame has it; validity reports that after each composition.
 */
@Composable
private fun SettingsEditor(
    label: String,
    value: String,
    taken: Set<String>,
    enabled: Boolean,
    changed: (String) -> Unit,
    validity: (Boolean) -> Unit,
) {
    val problem = when {
        value.isBlank() -> "Enter a name."
        value.trim().length > 60 -> "Use at most 60 characters."
        value.trim() in taken -> "Another frame already has this name."
        else -> null
    }
    SideEffect { validity(problem == null) }
    OutlinedTextField(
        value = value,
        onValueChange = changed,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        label = { Text(label) },
        isError = problem != null,
        supportingText = problem?.let { { Text(it) } },
    )
}

/** Edits the playback settings; every change hands back a whole new value. */
@Composable
private fun FrameSettingsEditor(
    settings: FrameSettings,
    enabled: Boolean,
    search: suspend (String) -> List<WeatherLocation>,
    changed: (FrameSettings) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var places by remember { mutableStateOf(emptyList<WeatherLocation>()) }
    var searching by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    // EditorSwitch has no enabled state, so a toggle during a save is ignored here.
    EditorSwitch("Shuffle photos", settings.shuffle) { if (enabled) changed(settings.copy(shuffle = it)) }
    EditorChoices(
        "Show each photo for",
        settings.slideSeconds.toString(),
        listOf("10" to "10 seconds", "30" to "30 seconds", "60" to "1 minute", "300" to "5 minutes"),
        enabled,
    ) { changed(settings.copy(slideSeconds = it.toLong())) }
    Text("Weather", style = MaterialTheme.typography.titleSmall)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(settings.weather?.name ?: "No weather shown", Modifier.weight(1f))
        if (settings.weather != null) TextButton({ changed(settings.copy(weather = null)) }, enabled = enabled) { Text("Remove") }
    }
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        label = { Text("Find a place") },
    )
    OutlinedButton(
        onClick = {
            searching = true; problem = null
            scope.launch {
                try {
                    places = search(query.trim())
                    if (places.isEmpty()) problem = "No places found."
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    problem = error.message ?: "Could not search places. Try again."
                } finally {
                    searching = false
                }
            }
        },
        enabled = enabled && !searching && query.isNotBlank(),
    ) { Text("Search") }
    problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (places.isNotEmpty()) EditorChoices(
        "Places found",
        settings.weather?.id.orEmpty(),
        places.map { it.id to it.name },
        enabled,
    ) { id -> changed(settings.copy(weather = places.first { it.id == id })) }
}

/** The memories on the frame, from which a fixed cover is picked. */
private fun coverContentPath(frame: Frame) = "frames/${frame.id}/content"

/** The frame's photos for the cover picker, fetched again when the frame's revision changes. */
@Composable
private fun coverPhotos(api: Api, path: String, revision: Long): List<Asset> {
    val photos by produceState(emptyList<Asset>(), api, path, revision) {
        // A failed fetch leaves the list empty, so automatic stays the only choice.
        value = try {
            api.json.decodeFromJsonElement<List<Asset>>(api.raw(path)).filter { it.kind == "photo" && it.state == "ready" }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            emptyList()
        }
    }
    return photos
}
