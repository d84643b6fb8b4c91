package com.jallador.phone

import com.jallador.core.PendingUpload

import java.io.File
import java.nio.file.Files

/**
 * A missing file yields false; other I/O failures still throw IOException.
 */
private suspend fun PendingUpload.deleteFailedUpload(): Boolean = Files.deleteIfExists(File(path).toPath())
