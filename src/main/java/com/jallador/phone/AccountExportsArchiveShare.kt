/*
 * Shares a downloaded account export archive. It asks the server to authorize the saved export,
 * then checks that the session and the downloaded file are still current. If they are, it opens a
 * share chooser for the ZIP through a FileProvider URI. UI state comes in as MutableState holders,
 * and `alive`, `user` and `generation` show whether this call still belongs to the live session
 * before state is changed.
 */
package com.jallador.phone

import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider

import com.jallador.core.AccountExport
import com.jallador.core.Api

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.ensureActive

import kotlin.coroutines.coroutineContext

private suspend fun shareArchive(
    api: Api, user: String, generation: Long, file: File, activity: MainActivity,
    savedItem: MutableState<AccountExport?>, authorizing: MutableState<Boolean>,
    error: MutableState<String?>, alive: AtomicBoolean, saved: MutableState<File?>,
) {
    // With no saved export it returns at once, leaving `authorizing` and `error` unchanged.
    val item = savedItem.value ?: return
    authorizing.value = true; error.value = null
    try {
        authorizeAccountArchive(api, item, user, generation)
        // Authorization suspends, so this stops a cancelled call from going on to open the
        // chooser.
        coroutineContext.ensureActive()
        // The downloaded file must still belong to the current session and exist on disk.
        check(isCurrentAccountExport(alive, api, user, generation) && saved.value == file && file.isFile) {
            "Download this archive again."
        }
        // The authority must match a FileProvider declared for this package; a file outside its
        // configured paths throws, and the catch below handles it.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
        activity.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("application/zip")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "Save or share ZIP"
            )
        )
    } catch (cancelled: CancellationException) { throw cancelled }
    catch (e: Exception) {
        // A stale call (old generation or dead session) leaves the newer session's saved file and
        // error untouched.
        if (isCurrentAccountExport(alive, api, user, generation)) {
            clearSavedAccountExport(saved, savedItem); error.value = e.message
        }
    } finally {
        // This runs on success, failure and cancellation, but resets the flag only for the current
        // session.
        if (isCurrentAccountExport(alive, api, user, generation)) authorizing.value = false
    }
}
