/*
 * Routes an incoming link: the auth host completes OAuth, and any other link is passed on as an
 * invitation.
 */
package com.jallador.phone

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/** Finishes OAuth or stages an invitation from an incoming link. */
@Composable
fun phoneAppIncomingLink(
    incoming: Uri?,
    model: PhoneModel,
    activity: MainActivity,
) {
    LaunchedEffect(incoming) {
        if (incoming == null) return@LaunchedEffect
        if (incoming.host == "auth") {
            model.action {
                // The model reloads only when OAuth reports success.
                if (OAuth(activity, model.api).finish(incoming)) model.load()
            }
        } else {
            model.receiveInvitation(incoming)
        }
    }
}
