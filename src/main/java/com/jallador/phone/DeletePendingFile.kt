package com.jallador.phone

import com.jallador.core.PendingUpload

import java.io.File
import java.nio.file.Files

/**
 * Returns false, rather than throwing, when the file is already absent.
 */
private suspend fun PendingUpload.deletePendingFile(): Boolean = Files.deleteIfExists(File(path).toPath())
