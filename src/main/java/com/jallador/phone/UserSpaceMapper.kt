/*
 * Forwards each phone state downstream as a (user id, space id) pair; the user id is null without
 * a boot or user.
 */
package com.jallador.phone

import kotlinx.coroutines.flow.FlowCollector

internal class UserSpaceMapper(private val downstream: FlowCollector<Pair<String?, String?>>) :
  FlowCollector<PhoneState> {
  override suspend fun emit(value: PhoneState) = downstream.emit(value.boot?.user?.id to value.spaceId)
}
