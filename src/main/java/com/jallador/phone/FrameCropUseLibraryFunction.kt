/*
 * Wraps the editor's useLibrary as a no-argument callback forwarding each call.
 */
package com.jallador.phone

private class FrameCropUseLibraryFunction(
    private val receiver: FrameCropEditor,
) : () -> Unit {
    override fun invoke() = receiver.useLibrary()
}
