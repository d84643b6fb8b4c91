/*
 * Renders the scrollable detail screen for one frame: a status header, admin buttons, the member
 * list, the frame's assets and owner-only sync and unbind actions. The class holds the frame, the
 * model and the shared Compose state it reads and writes. Buttons never change the screen
 * directly; they set shared state such as prompt, selectedFrame, editingSettings or selected, or
 * run model work inside model.action and then reload the affected list. What is shown depends on
 * frame.role: contributors see members and assets only, other roles also get Settings, Invite and
 * asset removal, and owners also get member access, sync and unbind controls.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.unit.dp

/**
 * Every MutableState passed in is shared with the caller, so writes here, such as clearing
 * selectedFrame or replacing members, drive the caller's navigation and dialogs; state is read
 * only for its busy flag.
 */
internal class MainActivityKt_PhoneApp_39_3(
    private val frameDetailScroll: androidx.compose.foundation.ScrollState,
    private val frame: com.jallador.core.Frame,
    private val editingSettings: androidx.compose.runtime.MutableState<com.jallador.core.Frame?>,
    private val selectedFrame: androidx.compose.runtime.MutableState<com.jallador.core.Frame?>,
    private val inviteFrameId: androidx.compose.runtime.MutableState<String?>,
    private val prompt: androidx.compose.runtime.MutableState<Prompt?>,
    private val model: PhoneModel,
    private val members: androidx.compose.runtime.MutableState<List<com.jallador.core.Member>>,
    private val state: androidx.compose.runtime.State<PhoneState>,
    private val message: androidx.compose.runtime.MutableState<String?>,
    private val content: androidx.compose.runtime.MutableState<List<com.jallador.core.Asset>>,
    private val selected: androidx.compose.runtime.MutableState<com.jallador.core.Asset?>,
) {
    /**
     * Reads members, content and state.value.busy during composition, so a change to any of them
     * recomposes this column.
     */
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        androidx.compose.foundation.layout.Column(
            modifier = androidx.compose.ui.Modifier.padding(24.dp).verticalScroll(frameDetailScroll),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start,
        ) {
            // The comparison with true makes a null online value show as Offline, not only false.
            Header(frame.name, if (frame.online == true) "Online" else "Offline")
            if (frame.role != "contributor") {
                androidx.compose.material3.OutlinedButton(onClick = {
                    editingSettings.value = frame
                }) {
                    androidx.compose.material3.Text("Settings")
                }
                // Clears selectedFrame and sets inviteFrameId in the same click, handing control
                // from this screen to the invite flow.
                androidx.compose.material3.OutlinedButton(onClick = {
                    selectedFrame.value = null
                    inviteFrameId.value = frame.id
                }) {
                    androidx.compose.material3.Text("Invite")
                }
            }
            members.value.forEach { member ->
                androidx.compose.foundation.layout.Column(
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                    horizontalAlignment = androidx.compose.ui.Alignment.Start,
                ) {
                    androidx.compose.material3.Text(member.email)
                    // An admin member is labelled Helper whatever its viewAll flag; for any other
                    // role, viewAll decides between the two contributor labels.
                    androidx.compose.material3.Text(
                        if (member.role == "admin") {
                            "Helper · manages this frame"
                        } else if (member.viewAll) {
                            "Contributor · views all frame memories"
                        } else {
                            "Contributor · views own memories"
                        },
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    )
                    if (frame.role == "owner") {
                        // Disabled while the model is busy, which keeps a second access change
                        // from starting before the last one ends.
                        androidx.compose.material3.OutlinedButton(
                            enabled = !state.value.busy,
                            onClick = {
                                selectedFrame.value = null
                                prompt.value =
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
                                        updateAccess(model, frame, com.jallador.core.Access(member.role, member.userId, role, role == "contributor" && values["viewAll"] == "true"))
                                    }
                            },
                        ) {
                            androidx.compose.material3.Text("Access")
                        }
                        androidx.compose.material3.OutlinedButton(
                            enabled = !state.value.busy,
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
                            androidx.compose.material3.Text("Remove")
                        }
                    }
                }
            }
            if (frame.role == "owner") {
                // The prompt has no fields, so the values passed to its callback are ignored.
                // Confirming calls syncExistingMemories, which receives the message state.
                androidx.compose.material3.OutlinedButton(
                    enabled = !state.value.busy,
                    onClick = {
                        prompt.value =
                            Prompt(
                                "Sync existing memories",
                                emptyList(),
                                "Send photos and videos from your library to " +
                                    frame.name +
                                    ". Hidden memories stay hidden.",
                                "Sync",
                            ) { values ->
                                syncExistingMemories(model, frame, message)
                            }
                    },
                ) {
                    androidx.compose.material3.Text("Sync existing memories")
                }
            }
            content.value.forEach { asset ->
                androidx.compose.foundation.layout.Row(
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
                    verticalAlignment = androidx.compose.ui.Alignment.Top,
                ) {
                    // Takes the row's remaining width through weight(1f), so any Remove button
                    // sits at the end of the row.
                    androidx.compose.material3.OutlinedButton(
                        onClick = { selected.value = asset },
                        modifier = androidx.compose.ui.Modifier.weight(1f),
                    ) {
                        assetLabel(asset)
                    }
                    // Any role other than contributor may remove assets, unlike member removal,
                    // which only owners can do.
                    if (frame.role != "contributor") {
                        androidx.compose.material3.OutlinedButton(onClick = {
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
                            androidx.compose.material3.Text("Remove")
                        }
                    }
                }
            }
            if (frame.role == "owner") {
                androidx.compose.material3.OutlinedButton(onClick = {
                    selectedFrame.value = null
                    prompt.value =
                        Prompt("Unbind frame", listOf(Field("confirm", "Type UNBIND"))) {
                            // The typed confirmation is not read here; submitting the prompt runs
                            // unbindFrame through model.action.
                            model.action { model.unbindFrame(frame) }
                        }
                }) {
                    androidx.compose.material3.Text("Unbind frame")
                }
            }
            // Adds 50dp of blank space after the last control so the end of the list can scroll
            // clear of the screen edge.
            androidx.compose.foundation.layout.Spacer(
                androidx.compose.ui.Modifier.height(
                    50.dp,
                ),
            )
        }
    }
}
