/*
 * Pairs a file with an upload-match flag, visible only within this file.
 */
package com.jallador.phone

import java.io.File

private data class RecoveredStoredFile(val file: File, val matchesUpload: Boolean)
