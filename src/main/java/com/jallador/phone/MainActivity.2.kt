/*
 * Converts a nullable PickerDestination to and from a Bundle so picker state can be kept across
 * saved-state restoration, and wraps PhoneHeading as a local Header. Save and restore must use the
 * same string keys, so renaming one side breaks restoration.
 */
package com.jallador.phone

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.Saver

// Stores a PickerDestination in a Bundle and restores it; missing strings come back empty.
private val pickerDestinationSaver = Saver<PickerDestination?, Bundle>(
    save = { destination ->
        destination?.let {
            Bundle().apply {
                putString("user", it.user)
                putLong("generation", it.generation)
                putString("endpoint", it.endpoint)
                putString("space", it.space)
                // frames is copied into an ArrayList because Bundle stores string lists only as
                // ArrayList.
                putStringArrayList("frames", ArrayList(it.frames))
                // album is the one string restore does not pass through orEmpty, so a null album
                // comes back as null.
                putString("album", it.album)
            }
        }
    },
    restore = { bundle ->
        PickerDestination(
            user = bundle.getString("user").orEmpty(),
            generation = bundle.getLong("generation"),
            endpoint = bundle.getString("endpoint").orEmpty(),
            space = bundle.getString("space").orEmpty(),
            frames = bundle.getStringArrayList("frames").orEmpty(),
            album = bundle.getString("album")
        )
    }
)

// Shows a phone heading with an optional subtitle.
@Composable
private fun Header(title: String, subtitle: String? = null) {
    PhoneHeading(title, subtitle)
}
