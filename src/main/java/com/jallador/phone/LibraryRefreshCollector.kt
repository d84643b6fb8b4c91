/*
 * Watches sets of ids and forces a library refresh whenever a set is non-empty, ignoring refresh
 * errors.
 */
package com.jallador.phone

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class LibraryRefreshCollector(private val model: PhoneModel) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
      if (value.isNotEmpty()) {
        try {
          model.refreshLibrary(true)
        } catch (cancelled: CancellationException) {
          // Cancellation is rethrown so the collecting coroutine still stops instead of being
          // absorbed below.
          throw cancelled
        } catch (_: Exception) {
          // Refresh failures are ignored.
        }
      }
    }
  }
