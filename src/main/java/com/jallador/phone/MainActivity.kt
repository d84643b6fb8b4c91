package com.jallador.phone

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.IntentCompat
import androidx.core.os.BundleCompat
import androidx.core.view.WindowCompat
import com.jallador.core.SkyzooTheme
import java.io.File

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
    private companion object {
        const val SHARED_URIS_KEY = "skyzoo.pending-shared-uris"
    }
}
