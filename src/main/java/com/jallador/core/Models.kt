package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class User(val id: String, val email: String = "")

@Serializable
data class Session(val accessToken: String, val refreshToken: String? = null, val user: User)

@Serializable
data class DeviceCredentials(val deviceToken: String, val refreshToken: String)

@Serializable
data class UploadGrant(
    val id: String,
    val state: String,
    val uploadUrl: String = "",
    val transport: String? = null,
    val storageApiKey: String? = null,
    val bucket: String = "",
    val objectName: String = "",
    val chunkSize: Long = 5_000_000,
)

@Serializable
data class MediaURL(val url: String)
