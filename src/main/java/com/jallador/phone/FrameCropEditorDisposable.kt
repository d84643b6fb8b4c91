/*
 * Closes the wrapped editor whenever Compose disposes this effect result.
 */
package com.jallador.phone

import androidx.compose.runtime.DisposableEffectResult

private class FrameCropEditorDisposable(private val editor: FrameCropEditor) : DisposableEffectResult {
    override fun dispose() {
        editor.close()
    }
}
