/*
 * Renders a scrollable phone screen with an optional block for shared items and a list of frames
 * the user can tick as send targets. All mutable state lives in the MutableState holders passed
 * in, so recomposition follows their changes. The upload button opens the dropdown by setting
 * uploadFamilyMenu to true, and dismissing the menu sets it back to false. Ticking a row adds or
 * removes that frame's id in targets.
 */
package com.jallador.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.jallador.core.Frame

/**
 * Implementing a composable function type lets an instance be passed wherever composable content
 * is expected. The class keeps no state of its own.
 */
internal class PhoneAppColumnContent(
    private val activity: MainActivity,
    private val frames: List<Frame>,
    private val uploadFamilyMenu: MutableState<Boolean>,
    private val state: State<PhoneState>,
    private val targets: MutableState<Set<String>>,
    private val targetAlbum: MutableState<String>,
    private val model: PhoneModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // rememberScrollState keeps the scroll position across recompositions, so a long frame
        // list can still be reached.
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (activity.shares.isNotEmpty()) {
                // One share gives "1 shared original", and three give "3 shared originals".
                Text(
                    if (activity.shares.size == 1) {
                        "1 shared original"
                    } else {
                        "${activity.shares.size} shared originals"
                    }
                )
                // The Box anchors the DropdownMenu at the button's top-start corner, so the menu
                // opens there.
                Box(contentAlignment = Alignment.TopStart) {
                    // The button is disabled while state.value.busy is true, and reading
                    // state.value here recomposes it when that flag changes.
                    OutlinedButton(
                        onClick = { uploadFamilyMenu.value = true },
                        enabled = !state.value.busy,
                        content = { PhoneAppButtonLabel(state) }
                    )
                    // The menu content gets the same holders, so it can close the menu or change
                    // targets and targetAlbum.
                    DropdownMenu(
                        expanded = uploadFamilyMenu.value,
                        onDismissRequest = { uploadFamilyMenu.value = false },
                        content = {
                            PhoneAppMenuContent(state, uploadFamilyMenu, targets, targetAlbum, model)
                        }
                    )
                }
            }
            if (frames.isEmpty()) {
                Text("Connect a frame to send your photos and videos.")
            }
            // Each toggle builds a new Set so the holder sees a changed value. For example,
            // ticking frame b when targets is {a} gives {a, b}.
            frames.forEach { frame ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f))
                        .toggleable(
                            value = frame.id in targets.value,
                            role = Role.Checkbox
                        ) { checked ->
                            targets.value = if (checked) targets.value + frame.id else targets.value - frame.id
                        }
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With a null onCheckedChange the checkbox only shows the state. The row's
                    // toggleable handles the click, so the whole row acts as one checkbox.
                    Checkbox(
                        checked = frame.id in targets.value,
                        onCheckedChange = null
                    )
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) gives the name whatever width is left after the checkbox and
                    // spacer.
                    Text(
                        frame.name,
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
        }
    }
}
