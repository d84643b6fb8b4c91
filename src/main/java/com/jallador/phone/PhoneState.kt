/*
 * Holds the phone-side state as one immutable value: boot data, the current space's assets and
 * albums, entitlement, the paging cursor and loaded page count (starting at 1), library scope,
 * preparation progress, and busy and deletion flags.
 */
package com.jallador.phone

import com.jallador.core.Album
import com.jallador.core.Asset
import com.jallador.core.Boot
import com.jallador.core.Entitlement

data class PhoneState(
    val boot: Boot? = null,
    val spaceId: String = "",
    val assets: List<Asset> = emptyList(),
    val albums: List<Album> = emptyList(),
    val entitlement: Entitlement? = null,
    val error: String? = null,
    val busy: Boolean = false,
    val cursor: String? = null,
    val localBilling: Boolean = false,
    val library: LibraryScope = LibraryScope.All,
    val pendingInvitation: String? = null,
    val loadedPages: Int = 1,
    val preparing: Boolean = false,
    val preparation: PreparationReport? = null,
    val deletingAccount: Boolean = false
)
