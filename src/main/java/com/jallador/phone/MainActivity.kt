package com.jallador.phone

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import androidx.core.os.BundleCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jallador.core.AccountExport
import com.jallador.core.Api
import com.jallador.core.Asset
import com.jallador.core.Frame
import com.jallador.core.PendingUpload
import com.jallador.core.SkyzooTheme
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

class MainActivity : ComponentActivity() {
    /**
     * Holds the data Uri of an ACTION_VIEW intent; any other action leaves it null.
     */
    var incoming by mutableStateOf<Uri?>(null)
        private set
    /**
     * Goes up by one each time onNewIntent brings a VIEW Uri, so the same Uri opened twice still
     * yields a new value; onCreate leaves it at 0.
     */
    var incomingVersion by mutableIntStateOf(0)
        private set
    /**
     * Is saved under SHARED_URIS_KEY in onSaveInstanceState and restored from there in onCreate
     * before the intent is consulted.
     */
    var shares by mutableStateOf<List<Uri>>(emptyList())

    /**
     * ACTION_SEND gives zero or one Uri, ACTION_SEND_MULTIPLE gives the whole list or empty when
     * the extra is absent, and any other action clears the list.
     */
    private fun readShares(intent: Intent) {
        shares = when (intent.action) {
            Intent.ACTION_SEND -> listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
            Intent.ACTION_SEND_MULTIPLE -> IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java) ?: emptyList()
            else -> emptyList()
        }
    }

    /**
     * Besides emptying the list, replaces the activity's intent with a MAIN copy stripped of
     * stream, clip data and type, so a later readShares(intent) finds nothing to share again.
     */
    fun clearSharedOriginals() {
        shares = emptyList()
        intent?.takeIf { it.action == Intent.ACTION_SEND || it.action == Intent.ACTION_SEND_MULTIPLE }?.let { oldIntent ->
            intent = Intent(oldIntent).apply {
                action = Intent.ACTION_MAIN
                removeExtra(Intent.EXTRA_STREAM)
                clipData = null
                type = null
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Copied into an ArrayList because putParcelableArrayList needs one.
        outState.putParcelableArrayList(SHARED_URIS_KEY, ArrayList(shares))
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent current, so clearSharedOriginals rewrites this intent and not the launch
        // intent.
        setIntent(intent)
        incoming = intent.data.takeIf { intent.action == Intent.ACTION_VIEW }
        // A VIEW intent with no data leaves the counter unchanged.
        if (incoming != null) incomingVersion += 1
        readShares(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Remove exported originals left over from earlier sessions.
        val exports = File(filesDir, "exports")
            .listFiles()
            .orEmpty()
            .filter { file ->
                file.name.startsWith("original-") ||
                    file.name.startsWith("account-") ||
                    file.name == "storage-originals"
            }
        // deleteRecursively also removes directory entries such as storage-originals.
        exports.forEach { it.deleteRecursively() }
        incoming = intent?.data.takeIf { intent?.action == Intent.ACTION_VIEW }
        // Saved state wins over the intent, so a list cleared before recreation is not read again
        // from the intent.
        if (savedInstanceState?.containsKey(SHARED_URIS_KEY) == true) {
            shares = BundleCompat.getParcelableArrayList(
                savedInstanceState,
                SHARED_URIS_KEY,
                Uri::class.java,
            ).orEmpty()
            // An empty restored list also scrubs the intent.
            if (shares.isEmpty()) clearSharedOriginals()
        } else {
            readShares(intent)
        }
        setContent {
            val darkTheme = isSystemInDarkTheme()
            SkyzooTheme(darkTheme = darkTheme) {
                val surface = MaterialTheme.colorScheme.surface.toArgb()
                // Runs after every successful composition, keeping bar icon contrast in step with
                // the current theme.
                SideEffect {
                    val controller = WindowCompat.getInsetsController(window, window.decorView)
                    controller.isAppearanceLightStatusBars = !darkTheme
                    controller.isAppearanceLightNavigationBars = !darkTheme
                    // The bar colours are set only below VANILLA_ICE_CREAM.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        @Suppress("DEPRECATION")
                        window.statusBarColor = surface
                        @Suppress("DEPRECATION")
                        window.navigationBarColor = surface
                    }
                }
                // shares is not passed here; it is reached through the activity.
                PhoneApp(
                activity = this,
                incoming = incoming,
                incomingVersion = incomingVersion,
                )
            }
        }
    }
    /** The file waiting for the save picker, the check that it may still be written, and what runs after. */
    private var pendingSave: Triple<File, () -> Boolean, () -> Unit>? = null
    private val savePicker = registerForActivityResult(object : ActivityResultContract<Pair<String, String>, Uri?>() {
        override fun createIntent(context: Context, input: Pair<String, String>) = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType(input.second).putExtra(Intent.EXTRA_TITLE, input.first)
        override fun parseResult(resultCode: Int, intent: Intent?) = intent?.data.takeIf { resultCode == RESULT_OK }
    }) { target ->
        val (file, allowed, done) = pendingSave ?: return@registerForActivityResult
        pendingSave = null
        // A cancelled picker writes nothing; a file that is no longer current is not written either.
        if (target == null || !allowed()) return@registerForActivityResult
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { contentResolver.openOutputStream(target)?.use { out -> file.inputStream().use { it.copyTo(out) } } }
            done()
        }
    }

    /** Opens the save picker for a verified account ZIP and copies it to the place chosen. */
    fun saveZip(file: File, export: AccountExport, done: () -> Unit) {
        pendingSave = Triple(file, { file.exists() }, done)
        savePicker.launch("account-${export.id}.zip" to "application/zip")
    }

    /**
     * Opens the save picker for a downloaded original. It is written only while the screen that
     * asked is current and the same account, generation and server are signed in.
     */
    fun openFile(file: File, mediaType: String, user: String, generation: Long, endpoint: String, api: Api, isCurrent: () -> Boolean) {
        pendingSave = Triple(file, { isCurrent() && file.exists() && api.session?.user?.id == user && api.accountGeneration == generation && api.baseUrl == endpoint }, {})
        savePicker.launch(file.name to mediaType)
    }

    private companion object {
        const val SHARED_URIS_KEY = "skyzoo.pending-shared-uris"
    }
}

/*
 * Converts a nullable PickerDestination to and from a Bundle so picker state can be kept across
 * saved-state restoration, and wraps PhoneHeading as a local Header. Save and restore must use the
 * same string keys, so renaming one side breaks restoration.
 */
// Stores a PickerDestination in a Bundle and restores it; missing strings come back empty.
private val pickerDestinationSaver = Saver<PickerDestination?, Bundle>(
    save = { destination ->
        destination?.let {
            Bundle().apply {
                putString("user", it.user)
                putLong("generation", it.generation)
                putString("endpoint", it.endpoint)
                putString("space", it.space)
                // frames is copied into an ArrayList because Bundle stores string lists only as
                // ArrayList.
                putStringArrayList("frames", ArrayList(it.frames))
                // album is the one string restore does not pass through orEmpty, so a null album
                // comes back as null.
                putString("album", it.album)
            }
        }
    },
    restore = { bundle ->
        PickerDestination(
            user = bundle.getString("user").orEmpty(),
            generation = bundle.getLong("generation"),
            endpoint = bundle.getString("endpoint").orEmpty(),
            space = bundle.getString("space").orEmpty(),
            frames = bundle.getStringArrayList("frames").orEmpty(),
            album = bundle.getString("album")
        )
    }
)

/**
 * Keeps a selected asset or frame across saved-state restoration: the save half stores it as JSON
 * (an empty selection encodes as JSON null), and the restore half wraps the decoded value in a new
 * mutable state, so the restored state is not the instance that was saved. Malformed text throws
 * from decodeFromString.
 */
internal inline fun <reified T> detailStateSaver(json: Json) = Saver<MutableState<T?>, String>(
    save = { value -> json.encodeToString(json.serializersModule.serializer<T?>(), value.value) },
    restore = { value -> mutableStateOf<T?>(json.decodeFromString(json.serializersModule.serializer<T?>(), value)) },
)

// Shows a phone heading with an optional subtitle.
@Composable
internal fun Header(title: String, subtitle: String? = null) {
    PhoneHeading(title, subtitle)
}

/*
 * Builds the phone app's entire Compose screen from the view model's state, queue, cover choices,
 * removals and pairing flows, plus many local UI flags. Signed-out users get a login page and the
 * function returns early. Signed-in users get a scaffold with tabs, followed by layered dialogs,
 * detail pages and sheets, each shown according to those flags. Most flags are keyed on the
 * session id, the family space and a frame-permission signature, so they reset when any of these
 * change. The gallery, photo picker, share intents, billing and pairing all connect through
 * LaunchedEffects keyed on the values that should restart them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhoneApp(activity: MainActivity, incoming: Uri?, incomingVersion: Int, model: PhoneModel = viewModel()) {
    val state by model.state.collectAsStateWithLifecycle()
    val queue by model.queue.collectAsStateWithLifecycle(emptyList())
    val coverChoices by model.coverChoices.collectAsStateWithLifecycle()
    val removals by model.removals.collectAsStateWithLifecycle(emptyList())
    val pairing by model.pairing.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val sessionId = state.boot?.user?.id
    // Keying on sessionId resets the tab, email and code flow when a different user signs in or
    // everyone signs out; the typed code uses plain remember, so unlike the email it is not
    // restored after the activity is recreated.
    var tab by rememberSaveable(sessionId) { mutableIntStateOf(0) }
    var email by rememberSaveable(sessionId) { mutableStateOf("") }
    var code by remember(sessionId) { mutableStateOf("") }
    var codeSent by rememberSaveable(sessionId) { mutableStateOf(false) }
    var resendSeconds by remember { mutableIntStateOf(0) }
    var advancedAuth by rememberSaveable { mutableStateOf(false) }
    // Detail state is reset whenever the family space, the user or the frame roles change.
    val permissions = state.boot?.frames?.joinToString("|") { "${it.id}:${it.role}:${it.viewAll}" }
    var prompt: Prompt? by remember(state.spaceId, sessionId, permissions) { mutableStateOf(null) }
    var selected: Asset? by rememberSaveable(state.spaceId, sessionId, permissions, saver = detailStateSaver<Asset>(model.api.json)) { mutableStateOf(null) }
    var selectedFrame: Frame? by rememberSaveable(state.spaceId, sessionId, permissions, saver = detailStateSaver<Frame>(model.api.json)) { mutableStateOf(null) }
    var inviteFrameId: String? by rememberSaveable(sessionId, state.spaceId, permissions) { mutableStateOf(null) }
    var joining by rememberSaveable(sessionId) { mutableStateOf(false) }
    var editingSettings: Frame? by rememberSaveable(state.spaceId, sessionId, permissions, saver = detailStateSaver<Frame>(model.api.json)) { mutableStateOf(null) }
    var editingCrop: Pair<Asset, Frame>? by remember(state.spaceId, sessionId, permissions) { mutableStateOf(null) }
    var uploadExpanded by remember(state.spaceId, sessionId, permissions) { mutableStateOf(false) }
    // A Set cannot be saved directly, so listSaver stores it as a list and rebuilds the set on
    // restore; duplicates therefore collapse back into one entry.
    var targets by rememberSaveable(
        state.spaceId,
        sessionId,
        stateSaver = listSaver<Set<String>, String>({ it.toList() }, { it.toSet() }),
    ) { mutableStateOf(emptySet<String>()) }
    var targetAlbum by rememberSaveable(state.spaceId, sessionId) { mutableStateOf<String?>(null) }
    var message: String? by remember { mutableStateOf(null) }
    var spaceMenuExpanded by remember(sessionId) { mutableStateOf(false) }
    var uploadFamilyMenuExpanded by remember(sessionId) { mutableStateOf(false) }
    var removingUpload: PendingUpload? by remember(sessionId) { mutableStateOf(null) }
    var supportOpen by remember(sessionId) { mutableStateOf(false) }
    var accountExports by remember(sessionId) { mutableStateOf(false) }
    var storedOriginals by remember(sessionId, state.spaceId) { mutableStateOf(false) }
    val spaceOwnerId = state.boot?.spaces?.firstOrNull { it.id == state.spaceId }?.ownerId
    // Also keyed on the space owner, so the active-frames sheet closes if ownership of the current
    // space changes.
    var activeFrames by remember(sessionId, state.spaceId, spaceOwnerId) { mutableStateOf(false) }
    var activeAlbum: String? by remember(state.spaceId, sessionId) { mutableStateOf(null) }
    var revealUploads by remember(state.spaceId, sessionId) { mutableStateOf(false) }
    var showAlbums by rememberSaveable(state.spaceId, sessionId) { mutableStateOf(false) }
    var pairingOptions by rememberSaveable(sessionId) { mutableStateOf(false) }
    // The destination and the picked URIs are both saveable so that a picker result arriving after
    // activity recreation still reaches the import effect below.
    var pickerDestination by rememberSaveable(stateSaver = pickerDestinationSaver) { mutableStateOf<PickerDestination?>(null) }
    var pendingPickerItems by rememberSaveable { mutableStateOf(ArrayList<Uri>()) }
    // One billing controller exists per activity and API instance, and it is released when it
    // leaves composition. Its start call is re-run on every session change, and a successful
    // purchase callback refreshes the model.
    val billingController = remember(activity, model.api) { Billing(activity, model.api, scope) { model.refresh() } }
    DisposableEffect(billingController) { onDispose { billingController.close() } }
    LaunchedEffect(billingController, sessionId) { billingController.start(activity, sessionId) }
    if (supportOpen && state.boot != null) {
        // Keying on the user id and accountGeneration discards the dialog's internal state
        // whenever the account changes underneath it.
        key(state.boot!!.user.id, model.api.accountGeneration) {
            // Passes the id of the first space owned by the signed-in user, or an empty string
            // when the user owns none.
            SupportAccess(model.api, state.boot!!.user.id, state.boot!!.spaces.firstOrNull { it.ownerId == state.boot!!.user.id }?.id.orEmpty()) { supportOpen = false }
        }
    }
    if (accountExports && state.boot != null) {
        key(state.boot!!.user.id, model.api.accountGeneration) {
            AccountExports(activity, model.api, state.boot!!.user.id) { accountExports = false }
        }
    }
    // Allows up to 100 items. An empty result (the user cancelled) drops the pending destination;
    // otherwise storing the URIs changes the key of the effect that follows and starts the import.
    val pickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(100)) { uris ->
        if (uris.isEmpty()) pickerDestination = null else pendingPickerItems = ArrayList(uris)
    }
    // Runs only when a user is signed in, a destination is set and URIs are waiting. Both are
    // copied locally and cleared before the suspending import, so any later run of this effect
    // finds an empty list and returns early.
    LaunchedEffect(pendingPickerItems, sessionId) {
        val destination = pickerDestination
        if (sessionId == null || destination == null || pendingPickerItems.isEmpty()) return@LaunchedEffect
        val files = pendingPickerItems.toList()
        pendingPickerItems = ArrayList()
        pickerDestination = null
        // A non-null result is a message to show the user; the screen stays where it is in that
        // case.
        val failure = model.importPicked(files, destination, state.spaceId)
        if (failure != null) {
            message = failure
            return@LaunchedEffect
        }
        // On success the Library tab opens, showing the album view when the destination was an
        // album, closing any open album, and flagging the new uploads to be revealed at the top of
        // the main gallery.
        tab = 1
        showAlbums = destination.album != null
        if (activeAlbum != null) model.setLibrary(LibraryScope.All)
        activeAlbum = null
        revealUploads = true
    }
    val visibleFrames = state.boot?.frames?.filter { it.spaceId == state.spaceId } ?: emptyList()
    // True when the current space's owner id equals the session user's id; this gates the
    // stored-originals and active-frames sheets below.
    val isFamilyAdministrator = spaceOwnerId == model.api.session?.user?.id
    val textScale = LocalDensity.current.fontScale
    // Text counts as compact from a font scale of 1.3 upward: 1.3 qualifies, 1.15 does not.
    val compactText = textScale >= 1.3f
    val detailScroll = rememberScrollState()
    val memoryScroll = rememberScrollState()
    LaunchedEffect(selectedFrame?.id) { detailScroll.scrollTo(0) }
    LaunchedEffect(selected?.id) { memoryScroll.scrollTo(0) }
    val frameScroll = rememberScrollState()
    val accountScroll = rememberScrollState()
    val gallery = rememberLazyGridState()
    val albumGallery = rememberLazyGridState()
    // A fresh grid state is created for each library scope, so switching scopes does not carry
    // over a scroll position.
    val activeGallery = key(state.library) { rememberLazyGridState() }
    val albumsOnly = showAlbums && activeAlbum == null && state.library == LibraryScope.All
    // Example: with albums shown, no album open and scope All, the album grid is used; with scope
    // All otherwise, the main gallery; with any other scope, the per-scope grid.
    val visibleGallery = if (albumsOnly) albumGallery else if (state.library == LibraryScope.All) gallery else activeGallery
    LaunchedEffect(state.spaceId) {
        gallery.scrollToItem(0)
        albumGallery.scrollToItem(0)
    }
    // The reveal flag is consumed only when the main gallery is actually visible; otherwise it
    // stays set until the user reaches it.
    LaunchedEffect(revealUploads, tab, state.library, albumsOnly) {
        if (revealUploads && tab == 1 && !albumsOnly && state.library == LibraryScope.All) {
            gallery.scrollToItem(0)
            revealUploads = false
        }
    }
    // Active only while signed in with no memory open, and while either an album is open or the
    // tab is not Home. Back unwinds one level at a time: open album (also resetting the scope to
    // All), frame detail, crop sheet, settings sheet, then return to Home.
    BackHandler(enabled = state.boot != null && selected == null && (activeAlbum != null || tab != 0)) {
        if (activeAlbum != null) {
            activeAlbum = null
            model.setLibrary(LibraryScope.All)
        } else if (selectedFrame != null) selectedFrame = null
        else if (tab == 2 && editingCrop != null) editingCrop = null
        else if (tab == 2 && editingSettings != null) editingSettings = null
        else tab = 0
    }
    if (storedOriginals && state.boot != null && isFamilyAdministrator) {
        key(state.boot!!.user.id, state.spaceId, model.api.accountGeneration) {
            StoredOriginals(activity, model.api, state.boot!!.user.id, state.spaceId, { model.action { model.refresh() } }) { storedOriginals = false }
        }
    }
    if (activeFrames && state.boot != null && isFamilyAdministrator) {
        key(state.boot!!.user.id, state.spaceId, model.api.accountGeneration) {
            ActiveFrames(model, state, state.boot!!.user.id, state.spaceId) { activeFrames = false }
        }
    }

    // apiUrl holds the endpoint text being edited, while loginUrl is the endpoint that has been
    // applied; the discovery results below are keyed on loginUrl and reset when it changes.
    var apiUrl by remember { mutableStateOf(model.api.baseUrl) }
    var loginUrl by remember { mutableStateOf(model.api.baseUrl) }
    var providers by remember(loginUrl) { mutableStateOf<Boolean?>(null) }
    var passkey by remember(loginUrl) { mutableStateOf<Boolean?>(null) }
    var discoveryRetry by remember { mutableIntStateOf(0) }
    var discoveryFailed by remember(loginUrl) { mutableStateOf(false) }
    // Discovery resets all three results to unknown before asking; the retry counter is part of
    // the key, so bumping it reruns the request.
    LaunchedEffect(loginUrl, discoveryRetry) {
        passkey = null
        providers = null
        discoveryFailed = false
        runCatching {
            val auth = model.api.authMethods()
            // Providers count as available only over TLS and only if at least one of Google, Apple
            // or mail sign-in is offered.
            providers = auth.tls && (auth.google || auth.apple || auth.mail)
            passkey = auth.tls && auth.passkey
        }.onFailure { error ->
            if (error is CancellationException) throw error
            providers = false
            passkey = false
            discoveryFailed = true
        }
    }

    // Content shared into the app preselects every frame in the current space, clears any target
    // album and opens the upload dialog; nothing happens while signed out.
    LaunchedEffect(activity.shares, sessionId) {
        if (sessionId == null || activity.shares.isEmpty()) return@LaunchedEffect
        targets = state.boot?.frames?.filter { it.spaceId == state.spaceId }?.map { it.id }?.toSet() ?: emptySet()
        targetAlbum = null
        uploadExpanded = true
    }
    LaunchedEffect(state.spaceId, permissions) {
        if (sessionId == null) return@LaunchedEffect
        // Drops targets that are no longer visible. For example, targets {a, b} with only frame b
        // visible becomes {b}. The dialog closes if nothing remains and no share is pending.
        targets = targets.filter { id -> visibleFrames.any { it.id == id } }.toSet()
        if (targets.isEmpty() && activity.shares.isEmpty()) uploadExpanded = false
    }
    // incomingVersion is part of the key so that the same URI delivered twice is still handled
    // twice.
    LaunchedEffect(incoming, incomingVersion) {
        model.handleIncoming(incoming, activity)
    }
    LaunchedEffect(model, tab, albumsOnly, sessionId, state.spaceId) {
        if (sessionId != null) model.screenChanged(activity, tab, albumsOnly)
    }

    // True while any queue entry belonging to this user is processing; the refresh effect restarts
    // whenever this flips.
    val processing = queue.any { it.userId == sessionId && it.state == "processing" }
    LaunchedEffect(model, sessionId, processing) { model.refreshProcessing(activity, processing) }
    LaunchedEffect(model, pairing?.id) { pairing?.let { model.followPairing(activity, it) } }
    // Each decrement changes the key and relaunches the effect, so a value of 3 counts down
    // through 2 and 1 to 0 over roughly three seconds, then stops.
    LaunchedEffect(resendSeconds) {
        if (resendSeconds > 0) {
            delay(1000)
            resendSeconds -= 1
        }
    }

    // While signed out, only the login page is composed; the early return skips every dialog,
    // sheet and detail page below.
    if (state.boot == null) {
        Scaffold { padding ->
            LoginPage(
                model = model,
                activity = activity,
                state = state,
                email = email,
                onEmailChange = { email = it },
                code = code,
                onCodeChange = { code = it },
                codeSent = codeSent,
                onCodeSent = { codeSent = it },
                resendSeconds = resendSeconds,
                onResendSeconds = { resendSeconds = it },
                advanced = advancedAuth,
                onAdvanced = { advancedAuth = it },
                providers = providers,
                passkey = passkey,
                discoveryFailed = discoveryFailed,
                onRetryDiscovery = { discoveryRetry += 1 },
                endpoint = apiUrl,
                onEndpointChange = { apiUrl = it },
                configuredEndpoint = loginUrl,
                onConfigureEndpoint = { loginUrl = it },
                modifier = Modifier.padding(padding),
            )
        }
        return
    }
    // Non-null here because of the early return above.
    val boot = state.boot!!
    // A generic name is shown when the current space id matches none of the user's spaces.
    val spaceName = boot.spaces.firstOrNull { it.id == state.spaceId }?.name ?: "Family space"
    Scaffold(
        topBar = {
            FamilyTopBar(model, state, spaceName, compactText, spaceMenuExpanded) { spaceMenuExpanded = it }
        },
        bottomBar = {
            PhoneNavigationBar(tab, compactText) { tab = it }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        PhoneContent(
            padding = inner,
            model = model,
            activity = activity,
            state = state,
            tab = tab,
            onTab = { tab = it },
            frames = visibleFrames,
            queue = queue,
            removals = removals,
            coverChoices = coverChoices,
            pairing = pairing,
            billing = billingController,
            sessionId = sessionId,
            owner = isFamilyAdministrator,
            compactText = compactText,
            albumsOnly = albumsOnly,
            grid = visibleGallery,
            frameScroll = frameScroll,
            accountScroll = accountScroll,
            showAlbums = showAlbums,
            onShowAlbums = { showAlbums = it },
            viewingAlbum = activeAlbum,
            onViewAlbum = { activeAlbum = it },
            targets = targets,
            onTargets = { targets = it },
            targetAlbum = targetAlbum,
            onTargetAlbum = { targetAlbum = it },
            onSelectAsset = { selected = it },
            onSelectFrame = { selectedFrame = it },
            onEditSettings = { editingSettings = it },
            onRemoveUpload = { removingUpload = it },
            onPrompt = { prompt = it },
            onMessage = { message = it },
            onUpload = { uploadExpanded = true },
            onJoin = { joining = true },
            onInvite = { inviteFrameId = it },
            onPairingOptions = { pairingOptions = true },
            onActiveFrames = { activeFrames = true },
            onStoredOriginals = { storedOriginals = true },
            onSupport = { supportOpen = true },
            onExports = { accountExports = true },
        )
    }
    // Either path closes this dialog first. Starting pairing may return a message, which is shown
    // in the message dialog; entering a code opens a prompt built by the model.
    if (pairingOptions) {
        AlertDialog({ pairingOptions = false }, confirmButton = {
            TextButton({ pairingOptions = false }) { Text("Close") }
        }, title = { Text("Pair a frame") }, text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Send one item to this frame now or pair first and then choose what should appear on it.")
                TextButton({
                    pairingOptions = false
                    model.startPairing(activity)?.let { message = it }
                }) { Text("Pair now") }
                TextButton({
                    pairingOptions = false
                    prompt = model.pairingCodePrompt()
                }) { Text("Enter pairing code") }
            }
        })
    }
    // Confirming removes the upload receipt by its intent id; the dialog closes on every button.
    removingUpload?.let { upload ->
        AlertDialog({ removingUpload = null }, confirmButton = {
            Button({ removingUpload = null; model.removeUpload(upload.id) }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text("Forget upload") }
        }, dismissButton = { TextButton({ removingUpload = null }) { Text("Cancel") } }, title = { Text("Forget receipt?") }, text = { Text("This removes the upload receipt from this phone. The original selection on your device is not deleted.") })
    }
    // Close only hides the dialog, while Cancel import asks the model to stop. A missing fraction
    // draws the bar as empty.
    state.preparation?.let {
        AlertDialog({ model.dismissPreparation() }, confirmButton = {
            TextButton({ model.dismissPreparation() }) { Text("Close") }
        }, dismissButton = {
            TextButton({ model.cancelPreparation() }) { Text("Cancel import") }
        }, title = { Text("Preparing import") }, text = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(it.detail)
                LinearProgressIndicator(progress = { (it.fraction ?: 0f) }, Modifier.fillMaxWidth(), drawStopIndicator = {})
                Text(if (it.cancellable) "No upload receipt is created for a partial local import. You can continue browsing while this finishes." else "Finishing this local step only. Cancellation is disabled once another step has started.")
            }
        })
    }
    // Opened by the join action, an invite for a frame, or an invitation held by the model.
    // Dismissing clears all three so the dialog cannot immediately reappear.
    if (joining || inviteFrameId != null || state.pendingInvitation != null) {
        FamilyDialog(activity, model, visibleFrames, inviteFrameId, state.pendingInvitation, { joining = false; inviteFrameId = null; model.dismissInvitation() }) { code ->
            scope.launch {
                // A null status leaves the dialog open for another attempt. "pending" switches to
                // tab 2, where activation is finished; any other status returns to Home.
                val status = model.joinFamily(code, inviteFrameId)
                if (status != null) {
                    joining = false
                    inviteFrameId = null
                    model.dismissInvitation()
                    tab = if (status == "pending") 2 else 0
                    snackbar.showSnackbar(
                        if (status == "pending") "Frame activation requested. Confirm the Frame Key on the frame to finish."
                        else "Codes accepted. Complete any listed Frame Key activations below.",
                    )
                }
            }
        }
    }
    // The memory page is hidden while a settings or crop sheet is open, which keeps the sheet on
    // top.
    selected?.takeIf { editingSettings == null && editingCrop == null }?.let { photo ->
        val canManageOriginal = photo.canManageOriginal
            ?: (state.boot?.spaces?.firstOrNull { it.id == photo.spaceId }?.ownerId == state.boot?.user?.id)
        // Each permission uses the asset's own flag when present. Otherwise: managing the original
        // requires owning the photo's space, and withdrawing requires being its uploader.
        val canWithdraw = photo.canWithdraw ?: (photo.uploadedBy == state.boot?.user?.id)
        // A missing caption flag counts as allowed; only an explicit false blocks editing.
        val canEditCaption = canManageOriginal && photo.canEditCaption != false
        val photoFrames = state.boot?.frames?.filter { it.spaceId == photo.spaceId } ?: emptyList()
        // Without a server flag, media is viewable by the original's manager or whenever the
        // photo's space has at least one frame.
        val canViewMedia = photo.canViewMedia ?: (canManageOriginal || photoFrames.isNotEmpty())
        // Fetches fuller details for the same id and replaces the selection when they arrive; the
        // effect does not rerun for the replacement because the id is unchanged.
        LaunchedEffect(photo.id) { model.assetDetails(photo.id)?.let { selected = it } }
        DetailPage("Memory", { selected = null }) {
            AssetDetail(
                asset = photo,
                model = model,
                activity = activity,
                state = state,
                frames = photoFrames,
                canViewMedia = canViewMedia,
                canManageOriginal = canManageOriginal,
                canEditCaption = canEditCaption,
                canWithdraw = canWithdraw,
                scroll = memoryScroll,
                onClose = { selected = null },
                onPrompt = { prompt = it },
                onEditCrop = { editingCrop = it },
                onEditSettings = { editingSettings = it },
                onMessage = { message = it },
            )
        }
    }

    // The frame page stays hidden while a memory, sheet or prompt is open, so those layers are not
    // covered.
    selectedFrame?.takeIf { selected == null && editingSettings == null && editingCrop == null && prompt == null }?.let { chosen ->
        val frame = visibleFrames.firstOrNull { it.id == chosen.id } ?: chosen
        var queuedAssets by remember(frame.id) { mutableStateOf(emptyList<Asset>()) }
        var recentAssets by remember(frame.id) { mutableStateOf(emptyList<Asset>()) }
        // The queue and history load one after the other and restart when a different frame is
        // chosen or the frame's content changes (its revision).
        LaunchedEffect(frame.id, frame.revision) {
            queuedAssets = model.frameQueue(frame)
            recentAssets = model.frameHistory(frame)
        }
        DetailPage("Frame", { selectedFrame = null }) {
            FrameDetail(
                frame = frame,
                model = model,
                state = state,
                scroll = detailScroll,
                queuedAssets = queuedAssets,
                recentAssets = recentAssets,
                onClose = { selectedFrame = null },
                onSelectAsset = { selected = it },
                onEditSettings = { editingSettings = it },
                onInvite = { inviteFrameId = it },
                onPrompt = { prompt = it },
                onMessage = { message = it },
            )
        }
    }

    editingSettings?.let { frame ->
        PlaybackSettingsSheet(frame, model) { editingSettings = null }
    }

    editingCrop?.let { (asset, frame) ->
        FrameCropSheet(asset, frame, model) { editingCrop = null }
    }

    // Dismissing or cancelling discards pending shares. Confirming sets the Upload destination
    // before launching the picker (or handing on the shared files), so the files are routed
    // through the import effect above.
    if (uploadExpanded) {
        AlertDialog(
            {
                uploadExpanded = false
                activity.clearSharedOriginals()
            },
            confirmButton = {
                Button({
                    pickerDestination = PickerDestination(boot.user.id, model.api.accountGeneration, model.api.baseUrl, state.spaceId, targets.toList(), targetAlbum)
                    uploadExpanded = false
                    // Shared files are imported as they are; without them the picker chooses.
                    if (activity.shares.isNotEmpty()) {
                        pendingPickerItems = ArrayList(activity.shares)
                        activity.clearSharedOriginals()
                    } else pickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                }) {
                    Text("Upload to selected spaces")
                }
            },
            dismissButton = {
                TextButton({
                    uploadExpanded = false
                    activity.clearSharedOriginals()
                }) { Text("Cancel") }
            },
            title = { Text("Upload") },
            text = {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Uploads keep tracking durably after you close this sheet.")
                    visibleFrames.forEach { frame ->
                        val checked = frame.id in targets
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Toggles membership of this frame's id in the target set.
                            Checkbox(checked, { targets = if (checked) targets - frame.id else targets + frame.id })
                            Text(frame.name)
                        }
                    }
                }
            },
        )
    }

    prompt?.let { current ->
        val inputs = remember(current) {
            mutableStateMapOf<String, String>().apply {
                current.fields.forEach { field -> this[field.key] = field.initial.ifEmpty { field.choices.firstOrNull()?.first ?: "" } }
            }
        }
        AlertDialog(
            { prompt = null },
            confirmButton = {
                Button({
                    // The prompt closes before submission, and the inputs are copied with toMap so
                    // the model receives a fixed snapshot.
                    prompt = null
                    model.submitPrompt(current, inputs.toMap(), state)
                }) { Text("Continue") }
            },
            dismissButton = {
                TextButton({ prompt = null }) { Text("Cancel") }
            },
            title = { Text(current.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    current.fields.forEach { field ->
                        if (field.choices.isEmpty()) {
                            OutlinedTextField(
                                value = inputs[field.key].orEmpty(),
                                onValueChange = { inputs[field.key] = it },
                                label = { Text(field.title) },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else {
                            // Menu expansion is remembered per prompt and field, so separate
                            // dropdowns open independently.
                            var expanded by remember(current, field.key) { mutableStateOf(false) }
                            ExposedDropdownMenuBox(expanded, { expanded = it }, Modifier.fillMaxWidth()) {
                                // The read-only box shows the label of the choice whose value
                                // matches the current input, or nothing if none matches.
                                OutlinedTextField(
                                    value = field.choices.firstOrNull { it.first == inputs[field.key] }?.second.orEmpty(),
                                    onValueChange = {},
                                    readOnly = true,
                                    label = { Text(field.title) },
                                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                                )
                                ExposedDropdownMenu(expanded, { expanded = false }) {
                                    field.choices.forEach { (value, label) ->
                                        DropdownMenuItem(
                                            text = { Text(label) },
                                            onClick = {
                                                inputs[field.key] = value
                                                expanded = false
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            },
        )
    }
    // A single shared dialog displays any message set by the callbacks above until it is closed.
    message?.let {
        AlertDialog({ message = null }, confirmButton = {
            Button({ message = null }) { Text("Close") }
        }, title = { Text("PhoneFrame") }, text = { Text(it) })
    }
}
