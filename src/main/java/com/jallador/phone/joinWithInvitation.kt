package com.jallador.phone

internal suspend fun joinWithInvitation(
    model: PhoneModel,
    d: Map<String, String>
) {
    // getValue throws when "invitation" is absent, so joinFamily is never called then.
    model.joinFamily(d.getValue("invitation"))
}
