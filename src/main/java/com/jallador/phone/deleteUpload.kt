/*
 * Removes a pending upload's file from disk, returning false if it was already absent.
 */
package com.jallador.phone

import com.jallador.core.PendingUpload

import java.io.File
import java.nio.file.Files

internal fun deleteUpload(pending: PendingUpload) =
    Files.deleteIfExists(File(pending.path).toPath())
