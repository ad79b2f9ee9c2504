/*
 * Holds one passdown as strings; all fields but id default to empty, so Passdown() is blank.
 */
package com.beltato.pilottoolkit.ui.modules

import java.util.UUID

data class Passdown(
    val id: String = UUID.randomUUID().toString().take(12),
    val date: String = "",
    val registration: String = "",
    val airport: String = "",
    val fbo: String = "",
    val fboPhone: String = "",
    val pic: String = "",
    val sic: String = "",
    val ca1: String = "",
    val oncomingPic: String = "",
    val oncomingSic: String = "",
    val maintenance: String = "",
    val narrative: String = "",
    val createdAt: String = "",
    val updatedAt: String = "",
    val lastSentAt: String = "",
)
