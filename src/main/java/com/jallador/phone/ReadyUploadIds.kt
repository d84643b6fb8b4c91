/*
 * Collects the distinct ids of pending uploads in the ready state whose user and space match the
 * pair's first and second.
 */
package com.jallador.phone

import com.jallador.core.PendingUpload

internal fun readyUploadIds(items: List<PendingUpload>, pair: Pair<String, String>): Set<String> =
  items.filter { it.userId == pair.first && it.spaceId == pair.second && it.state == "ready" }.map { it.id }.toSet()
