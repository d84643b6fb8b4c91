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

/** `GET me`: the signed-in user with every family space and frame they can see. */
@Serializable
data class Boot(val user: User, val spaces: List<Space> = emptyList(), val frames: List<Frame> = emptyList())

/** A family space; every user owns one, and may belong to others. */
@Serializable
data class Space(val id: String, val ownerId: String, val name: String = "")

@Serializable
data class Frame(
    val id: String,
    val name: String,
    val spaceId: String,
    /** "owner", "admin" (a Helper) or "contributor". */
    val role: String,
    val viewAll: Boolean = false,
    val online: Boolean? = null,
    val syncEnabled: Boolean = false,
    val settings: FrameSettings = FrameSettings(),
    /** The saved settings revision (1 when the server has none) and the one the frame has applied. */
    val settingsRevision: Long? = null,
    val appliedSettingsRevision: Long? = null,
    val revision: Long = 0,
)

/** A frame's playback settings; edited and saved as one value. */
@Serializable
data class FrameSettings(
    val shuffle: Boolean = false,
    val slideSeconds: Long = 30,
    val weather: WeatherLocation? = null,
)

/** A place from `frames/{id}/weather/locations?q=`; the frame shows its weather. */
@Serializable
data class WeatherLocation(val id: String, val name: String)

/** How a frame shows one photo: the geometry the crop editor previews. */
@Serializable
data class FramePresentation(
    val aspectRatio: Double? = null,
    /** "blur" fills the bars around a fitted photo with a blurred copy. */
    val background: String = "black",
    val minZoom: Double = 1.0,
    val maxZoom: Double = 4.0,
    val workingSpan: Long = 1600,
    val size: Size,
    val workingSize: Size,
    val defaultX: Double = 0.5,
    val defaultY: Double = 0.5,
    val algorithm: Algorithm = Algorithm.SIMPLE_SCALE,
    val canEditCrop: Boolean = false,
) {
    @Serializable
    data class Size(val width: Long, val height: Long)
}

/** SIMPLE_SCALE keeps the whole photo when it is fitted; CROP cuts the working window out of it. */
@Serializable
enum class Algorithm { SIMPLE_SCALE, CROP }

/** `GET frames/{id}/status`: download progress reported by the frame. */
@Serializable
data class FrameStatus(val downloaded: Long = 0, val totalMemories: Long = 0, val failed: Long = 0, val lastSeenAt: String? = null)

/** One frame's delivery of one memory (`GET assets/{id}/delivery`). */
@Serializable
data class FrameDelivery(
    val name: String,
    /** "ready", "failed", "downloading", … */
    val state: String,
    val syncEnabled: Boolean = false,
    val online: Boolean = false,
    /** "download_failed", "storage_full" or "playback_error" when state is "failed". */
    val error: String? = null,
    val updatedAt: String? = null,
)

/** `GET frames/{id}/claim`: "awaiting_device_confirmation", "bound" or "ended". */
@Serializable
data class PhonePairingStatus(val status: String = "awaiting_device_confirmation")

/** A memory. The can* flags are null when the server leaves the decision to the app. */
@Serializable
data class Asset(
    val id: String,
    val spaceId: String,
    val filename: String = "",
    val caption: String = "",
    /** "video" or "photo". */
    val kind: String = "photo",
    /** "ready", "trashed", "processing", "failed", … */
    val state: String = "ready",
    val mime: String = "application/octet-stream",
    val bytes: Long = 0,
    /** Lowercase hex SHA-256 of the original. */
    val checksum: String = "",
    val thumbnailKey: String? = null,
    val displayChecksum: String? = null,
    val uploadedBy: String? = null,
    val canViewMedia: Boolean? = null,
    val canManageOriginal: Boolean? = null,
    val canWithdraw: Boolean? = null,
    val canEditCaption: Boolean? = null,
)

@Serializable
data class AssetPage(val items: List<Asset>, val nextCursor: String? = null)

@Serializable
data class Album(val id: String, val name: String, val spaceId: String)

/** A person with access to a frame; frameId may be blank. */
@Serializable
data class Member(
    val id: String,
    val userId: String,
    val frameId: String = "",
    val email: String = "",
    val role: String,
    val viewAll: Boolean = false,
)

/** A change of a member's access: from previousRole to role (viewAll only for contributors). */
@Serializable
data class Access(val previousRole: String, val userId: String, val role: String, val viewAll: Boolean)

/** `GET spaces/{id}/entitlement`: the space's plan and storage. */
@Serializable
data class Entitlement(
    val tier: String = "free",
    /** Who bills the plan; null or "trial" may buy in the app. */
    val provider: String? = null,
    /** How many frames may sync. */
    val frames: Long = 0,
    val usedBytes: Long = 0,
    val reservedBytes: Long = 0,
    val capacityBytes: Long = 0,
    val graceStartedAt: String? = null,
)

/** The server's record of an upload (`GET uploads`, `GET uploads/{id}`). */
@Serializable
data class Upload(val id: String, val state: String, val error: String? = null)

/** An account data export (`me/exports`). A download is offered once state is "ready" with bytes set. */
@Serializable
data class AccountExport(
    val id: String,
    val userId: String,
    /** "queued", "processing", "ready", "failed", "cancelled" or "expired". */
    val state: String,
    /** "preparing", "archiving", "ready" or "failed". */
    val phase: String = "preparing",
    val bytes: Long? = null,
    /** Lowercase hex SHA-256 of the ZIP. */
    val checksum: String? = null,
    val archive: Archive = Archive(),
    val assets: Assets = Assets(),
    val progressPercent: Int = 0,
    val error: Failure = Failure(),
    val expiresAt: String? = null,
    val mayRetry: Boolean = false,
) {
    @Serializable
    data class Archive(val name: String = "account-export.zip")

    @Serializable
    data class Assets(val attempted: Int = 0, val skipped: Int = 0, val total: Int = 0)

    @Serializable
    data class Failure(val message: String = "The export failed.")
}

/** An original kept in a space's storage, identified by source and id together. */
@Serializable
data class StoredOriginal(
    /** "upload", … */
    val source: String,
    val id: String,
    val filename: String = "",
    val mediaType: String = "application/octet-stream",
    val bytes: Long = 0,
    /** The bytes this original counts against the plan (shared copies count once). */
    val countedBytes: Long = 0,
    val copies: Long = 1,
    val keepOnDowngrade: Boolean = false,
    /** "ready", "failed", "processing", "uploading", "trashed", … */
    val state: String = "ready",
)

/** COMPLETE when every original of the space is listed. */
@Serializable
enum class StoredOriginalStatus { COMPLETE, PARTIAL }

@Serializable
data class StoredOriginalPage(
    val spaceId: String,
    val items: List<StoredOriginal> = emptyList(),
    val nextCursor: String? = null,
    val entitled: Boolean = false,
    val status: StoredOriginalStatus = StoredOriginalStatus.COMPLETE,
)

/** A short-lived link to one stored original, with the size and checksum the file must have. */
@Serializable
data class StoredOriginalDownload(val url: String, val bytes: Long, val checksum: String, val matchesUpload: Boolean = true)

/** A support request to preview one memory. */
@Serializable
data class SupportMediaRequest(
    val id: String,
    val reason: String = "",
    /** "pending", "granted", … */
    val state: String,
)

@Serializable
data class SupportMediaPage(val items: List<SupportMediaRequest> = emptyList(), val nextCursor: String? = null)

/** What an invitation offers before it is accepted. role "admin" is a Helper. */
@Serializable
data class InvitationPreview(
    val familyName: String,
    val frameName: String,
    val role: String,
    val viewAll: Boolean = false,
    val expiresAt: String = "",
)

@Serializable
data class AcceptRequest(val token: String)

/** `GET config`. A local server runs its own sign-in provider flow and may offer local billing. */
@Serializable
data class AppConfiguration(
    val local: Boolean = false,
    val localBilling: Boolean? = null,
    val capabilities: AppCapabilities = AppCapabilities(),
)

/** The sign-in options the server offers. */
@Serializable
data class AppCapabilities(
    val google: Boolean = false,
    val apple: Boolean = false,
    val mail: Boolean = true,
    val passkey: Boolean = false,
)

/** The sign-in options to show: the server's capabilities, and whether the connection is secure. */
data class AuthMethods(val tls: Boolean, val google: Boolean, val apple: Boolean, val mail: Boolean, val passkey: Boolean)

/** A simulated purchase on a local server. */
@Serializable
data class LocalPurchase(
    val id: String,
    /** "family" or "premium". */
    val tier: String,
    /** "pending", "active", "refunded", … */
    val state: String,
    val priceCents: Long = 0,
    /** "monthly" or "yearly". */
    val period: String = "monthly",
    val expiresAt: String? = null,
    val cancelAtPeriodEnd: Boolean = false,
)

/** A checkout waiting for completion; it can be completed only with a receipt. */
@Serializable
data class LocalBillingDraft(val purchase: LocalPurchase, val receipt: String? = null)

@Serializable
data class LocalBillingStatus(val purchases: List<LocalPurchase> = emptyList(), val checkout: LocalBillingDraft? = null)
