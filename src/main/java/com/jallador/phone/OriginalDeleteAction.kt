/*
 * A no-argument callback that hands its original and the deleting state to setDeleting.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableState
import com.jallador.core.StoredOriginal

internal class OriginalDeleteAction(
  private val item: StoredOriginal,
  private val deleting: MutableState<StoredOriginal?>,
) : () -> Unit {
  override fun invoke() = setDeleting(deleting, item)
}
