/*
 * Immutable pair of whole-number meters and feet, compared by value.
 */
package com.beltato.pilottoolkit.data

data class FlightLevelEntry(val meters: Int, val feet: Int)
