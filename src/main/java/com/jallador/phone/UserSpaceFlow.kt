/*
 * Adapts a phone-state flow into a pair flow: each collection collects the source afresh and maps
 * every state through UserSpaceMapper.
 */
package com.jallador.phone

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each phone state to its (user id, space id) pair. */
internal class UserSpaceFlow(private val source: Flow<PhoneState>) :
  Flow<Pair<String?, String?>> {
  override suspend fun collect(collector: FlowCollector<Pair<String?, String?>>) =
    source.collect(UserSpaceMapper(collector))
}
