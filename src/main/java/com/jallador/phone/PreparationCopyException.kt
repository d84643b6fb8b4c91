/*
 * Exception, visible only inside this file, for failed preparation copies.
 */
package com.jallador.phone

private class PreparationCopyException(message: String) : Exception(message)
