/*
 * Pairs a Date with separate year, mon and day integers.
 */
package com.beltato.pilottoolkit.ui.modules

import java.util.Date

data class ParseResult(
    val time: Date,
    val year: Int,
    val mon: Int,
    val day: Int
)
