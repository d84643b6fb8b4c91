package com.jallador.core

import java.io.File
import java.io.IOException

object LocalFiles {
    /** Deletes a file that exists; a file that can't be deleted throws. */
    fun deleteIfExists(file: File): Boolean {
        if (!file.exists()) return false
        if (!file.delete() && file.exists()) throw IOException("Could not delete ${file.name}.")
        return true
    }
}
