/*
 * Gives each piece of the phone screen's Compose state a plain getter and setter that take the
 * state holder itself and touch only its value, so the caller keeps the holders and passes them in
 * on every call. A read made during composition subscribes that composition to the holder, and a
 * write through a MutableState makes those readers recompose. Boolean holders record on/off flags,
 * nullable holders record the one item being acted on or null for none, and holders typed as
 * read-only State get only a reader.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jallador.core.Album
import com.jallador.core.Asset
import com.jallador.core.Frame
import com.jallador.core.PendingUpload
import com.jallador.core.UploadCancellationIntent

// Helper functions that read and write the Compose state values delegated by the
// phone app's screen state.

private fun readPrompt(delegate: MutableState<Prompt?>): Prompt? = delegate.value

/**
 * Writing null clears the prompt, and any non-null value replaces the previous one outright,
 * because the holder keeps a single value.
 */
private fun writePrompt(delegate: MutableState<Prompt?>, value: Prompt?) { delegate.value = value }

private fun readSelected(delegate: MutableState<Asset?>): Asset? = delegate.value

private fun writeSelected(delegate: MutableState<Asset?>, value: Asset?) { delegate.value = value }

private fun readSelectedFrame(delegate: MutableState<Frame?>): Frame? = delegate.value

private fun writeSelectedFrame(delegate: MutableState<Frame?>, value: Frame?) { delegate.value = value }

private fun readInviteFrameId(delegate: MutableState<String?>): String? = delegate.value

private fun writeInviteFrameId(delegate: MutableState<String?>, value: String?) { delegate.value = value }

/**
 * Each Boolean pair stores the flag exactly as given, so a toggle needs a read followed by a
 * write, and those are two separate calls rather than one step.
 */
private fun readJoinOpen(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeJoinOpen(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

private fun readEditingSettings(delegate: MutableState<Frame?>): Frame? = delegate.value

private fun writeEditingSettings(delegate: MutableState<Frame?>, value: Frame?) { delegate.value = value }

private fun readEditingCrop(delegate: MutableState<Pair<Asset, Frame>?>): Pair<Asset, Frame>? = delegate.value

/**
 * The asset and frame are stored together as one Pair, so a single write sets or clears both at
 * once and a reader never sees one without the other.
 */
private fun writeEditingCrop(delegate: MutableState<Pair<Asset, Frame>?>, value: Pair<Asset, Frame>?) { delegate.value = value }

private fun readUploadOpen(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeUploadOpen(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

private fun readTargets(delegate: MutableState<Set<String>>): Set<String> = delegate.value

/**
 * The held Set is read-only, so a change means building a new set and writing it here, and that
 * write is what notifies readers; the holder is never edited in place.
 */
private fun writeTargets(delegate: MutableState<Set<String>>, value: Set<String>) { delegate.value = value }

private fun readTargetAlbum(delegate: MutableState<String?>): String? = delegate.value

private fun writeTargetAlbum(delegate: MutableState<String?>, value: String?) { delegate.value = value }

private fun readMessage(delegate: MutableState<String?>): String? = delegate.value

/**
 * The message is written exactly as given, and null stands for no message.
 */
private fun writeMessage(delegate: MutableState<String?>, value: String?) { delegate.value = value }

private fun readSpaceMenu(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeSpaceMenu(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

private fun readUploadFamilyMenu(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeUploadFamilyMenu(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

private fun readRemovingUpload(delegate: MutableState<PendingUpload?>): PendingUpload? = delegate.value

private fun writeRemovingUpload(delegate: MutableState<PendingUpload?>, value: PendingUpload?) { delegate.value = value }

private fun readSupportOpen(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeSupportOpen(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

private fun readExportsOpen(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeExportsOpen(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

private fun readStorageOpen(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeStorageOpen(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

private fun readActiveFramesOpen(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeActiveFramesOpen(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

/**
 * Setting an album and setting null are both plain writes, and the holder keeps only the latest
 * album.
 */
private fun writeViewingAlbum(delegate: MutableState<Album?>, value: Album?) { delegate.value = value }

private fun readRevealUploads(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeRevealUploads(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

private fun readShowAlbums(delegate: MutableState<Boolean>): Boolean = delegate.value

internal fun readViewingAlbum(delegate: MutableState<Album?>): Album? = delegate.value

/**
 * MutableIntState is read and written through intValue, which gives a primitive Int without
 * boxing; the tab index is not range-checked here.
 */
internal fun readTab(delegate: MutableIntState): Int = delegate.intValue

private fun writeTab(delegate: MutableIntState, value: Int) { delegate.intValue = value }

private fun readEmail(delegate: MutableState<String>): String = delegate.value

private fun writeEmail(delegate: MutableState<String>, value: String) { delegate.value = value }

private fun readCode(delegate: MutableState<String>): String = delegate.value

private fun writeCode(delegate: MutableState<String>, value: String) { delegate.value = value }

private fun readSent(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeSent(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

/**
 * The count is returned and stored exactly as given, and nothing here clamps it at zero or any
 * other bound.
 */
private fun readResendSeconds(delegate: MutableIntState): Int = delegate.intValue

private fun writeResendSeconds(delegate: MutableIntState, value: Int) { delegate.intValue = value }

private fun readAdvanced(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeAdvanced(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

/**
 * These holders are typed as State, so the phone state, queue, cover choices, removals and pairing
 * progress can only be observed through the helpers here, and nothing in this file can change
 * them.
 */
private fun readPhoneState(delegate: State<PhoneState>): PhoneState = delegate.value

private fun readQueue(delegate: State<List<PendingUpload>>): List<PendingUpload> = delegate.value

/**
 * The whole map is returned as held, so a lookup on a missing key gives null at the caller.
 */
private fun readCoverChoices(delegate: State<Map<String, String>>): Map<String, String> = delegate.value

private fun readRemovals(delegate: State<List<UploadCancellationIntent>>): List<UploadCancellationIntent> = delegate.value

/**
 * Null is passed through unchanged, so callers must handle the case where the holder has no
 * progress value.
 */
private fun readPairing(delegate: State<PairingProgress?>): PairingProgress? = delegate.value
