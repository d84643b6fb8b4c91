/*
 * Renders the scrollable detail screen for one frame: a status header, admin buttons, the member
 * list, the frame's queue and history and owner-only sync and unbind actions. PhoneApp hands it
 * the frame, the model, the state and the lists it loaded. Buttons never change the screen
 * directly; they call PhoneApp's callbacks (onPrompt, onClose, onEditSettings, onSelectAsset), or
 * run model work inside model.action and then reload the affected list. What is shown depends on
 * frame.role: contributors see members and assets only, other roles also get Settings, Invite and
 * asset removal, and owners also get member access, sync and unbind controls.
 */
package com.jallador.phone

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jallador.core.Access
import com.jallador.core.Asset
import com.jallador.core.Frame
import com.jallador.core.Member
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.jsonObject

/**
 * The callbacks stand for the caller's shared state, so calling them, such as onClose, drives the
 * caller's navigation and dialogs; state is read only for its busy flag. Reads members, content and
 * state.busy during composition, so a change to any of them recomposes this column.
 */
@Composable
fun FrameDetail(
    frame: Frame,
    model: PhoneModel,
    state: PhoneState,
    scroll: ScrollState,
    queuedAssets: List<Asset>,
    recentAssets: List<Asset>,
    onClose: () -> Unit,
    onSelectAsset: (Asset) -> Unit,
    onEditSettings: (Frame) -> Unit,
    onInvite: (String) -> Unit,
    onPrompt: (Prompt) -> Unit,
    onMessage: (String) -> Unit,
) {
    val members = remember(frame.id) { mutableStateOf(emptyList<Member>()) }
    // The frame's content once reloaded after a removal; until then the queue and history show
    // as PhoneApp loaded them.
    val content = remember(frame.id) { mutableStateOf<List<Asset>?>(null) }
    // Contributors get no member list from the server; a failed load leaves the list empty.
    LaunchedEffect(frame.id, frame.role) {
        if (frame.role != "contributor") try {
            members.value = model.listAccess(frame).filter { it.userId != model.userId }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {}
    }
    Column(
        modifier = Modifier.padding(24.dp).verticalScroll(scroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The comparison with true makes a null online value show as Offline, not only false.
        PhoneHeading(frame.name, if (frame.online == true) "Online" else "Offline")
        if (frame.role != "contributor") {
            OutlinedButton(onClick = {
                onEditSettings(frame)
            }) {
                Text("Settings")
            }
            // Closes this page and opens the invite in the same click, handing control from this
            // screen to the invite flow.
            OutlinedButton(onClick = {
                onClose()
                onInvite(frame.id)
            }) {
                Text("Invite")
            }
        }
        members.value.forEach { member ->
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(member.email)
                // An admin member is labelled Helper whatever its viewAll flag; for any other
                // role, viewAll decides between the two contributor labels.
                Text(
                    if (member.role == "admin") {
                        "Helper · manages this frame"
                    } else if (member.viewAll) {
                        "Contributor · views all frame memories"
                    } else {
                        "Contributor · views own memories"
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                if (frame.role == "owner") {
                    // Disabled while the model is busy, which keeps a second access change
                    // from starting before the last one ends.
                    OutlinedButton(
                        enabled = !state.busy,
                        onClick = {
                            onClose()
                            onPrompt(
                                Prompt("Manage frame access", listOf(
                                    Field("role", "Role", member.role, listOf("contributor" to "Contributor (send own memories)", "admin" to "Helper (manage this frame)")),
                                    Field("viewAll", "Contributor viewing", if (member.role == "contributor" && member.viewAll) "true" else "false", listOf("false" to "Only own memories", "true" to "All frame memories")),
                                )) { values ->
                                    val role = values["role"].orEmpty()
                                    // Passes the member's current role next to the chosen one.
                                    // A missing role value becomes an empty string. viewAll is
                                    // sent as true only when the new role is contributor and
                                    // the viewAll answer is "true", so promoting a member to
                                    // admin always drops viewAll.
                                    updateAccess(model, frame, Access(member.role, member.userId, role, role == "contributor" && values["viewAll"] == "true"))
                                })
                        },
                    ) {
                        Text("Access")
                    }
                    OutlinedButton(
                        enabled = !state.busy,
                        onClick = {
                            model.action {
                                // If the member record has a blank frameId, the id of the
                                // frame on screen is used.
                                model.removeMember(
                                    member.frameId.ifBlank { frame.id },
                                    member.userId,
                                )
                                // Reloads the member list only after the removal has run, so
                                // the removed member drops out. The current user is filtered
                                // out, as they are not listed among the members.
                                members.value = model.listAccess(frame).filter { it.userId != model.userId }
                            }
                        },
                    ) {
                        Text("Remove")
                    }
                }
            }
        }
        if (frame.role == "owner") {
            // The prompt has no fields, so the values passed to its callback are ignored.
            // Confirming calls syncExistingMemories, which receives the message callback.
            OutlinedButton(
                enabled = !state.busy,
                onClick = {
                    onPrompt(
                        Prompt(
                            "Sync existing memories",
                            emptyList(),
                            "Send photos and videos from your library to " +
                                frame.name +
                                ". Hidden memories stay hidden.",
                            "Sync",
                        ) { values ->
                            syncExistingMemories(model, frame, onMessage)
                        })
                },
            ) {
                Text("Sync existing memories")
            }
        }
        // A memory taken off the frame drops out of both lists once the content has been reloaded.
        listOf("Waiting for the frame" to queuedAssets, "Shown recently" to recentAssets).forEach { (title, assets) ->
            Text(title, style = MaterialTheme.typography.titleSmall)
            val shown = assets.filter { asset -> content.value?.any { it.id == asset.id } ?: true }
            if (shown.isEmpty()) Text("None yet", style = MaterialTheme.typography.bodySmall)
        shown.forEach { asset ->
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Takes the row's remaining width through weight(1f), so any Remove button
                // sits at the end of the row.
                OutlinedButton(
                    onClick = { onSelectAsset(asset) },
                    modifier = Modifier.weight(1f),
                ) {
                    assetLabel(asset)
                }
                // Any role other than contributor may remove assets, unlike member removal,
                // which only owners can do.
                if (frame.role != "contributor") {
                    OutlinedButton(onClick = {
                        model.action {
                            model.removeAsset(
                                asset,
                                frame,
                            )
                            // Reloads the content list after removal, so the list matches what
                            // the model holds for the frame.
                            content.value =
                                model.frameContent(
                                    frame,
                                )
                        }
                    }) {
                        Text("Remove")
                    }
                }
            }
        }
        }
        if (frame.role == "owner") {
            OutlinedButton(onClick = {
                onClose()
                onPrompt(
                    Prompt("Unbind frame", listOf(Field("confirm", "Type UNBIND")), requiredConfirmation = "UNBIND") {
                        // The typed confirmation is checked when the prompt is submitted, not
                        // here; submitting the prompt runs unbindFrame through model.action.
                        model.action { model.unbindFrame(frame) }
                    })
            }) {
                Text("Unbind frame")
            }
        }
        // Adds 50dp of blank space after the last control so the end of the list can scroll
        // clear of the screen edge.
        Spacer(
            Modifier.height(
                50.dp,
            ),
        )
    }
}

/** Changes a member's role and viewing on the frame; the request carries the role it changes from. */
internal suspend fun updateAccess(model: PhoneModel, frame: Frame, access: Access) {
    model.api.raw("frames/${frame.id}/members/${access.userId}", "PATCH", model.api.json.encodeToJsonElement(Access.serializer(), access).jsonObject)
    model.refresh()
}

/** Sends the family's existing memories to the frame; the server leaves hidden memories out. */
internal suspend fun syncExistingMemories(model: PhoneModel, frame: Frame, onMessage: (String) -> Unit) {
    model.api.raw("frames/${frame.id}/sync-existing", "POST")
    model.refresh()
    onMessage("Existing memories are on their way to ${frame.name}.")
}

@Composable
internal fun assetLabel(asset: Asset) = Text(asset.caption.ifEmpty { asset.filename })
