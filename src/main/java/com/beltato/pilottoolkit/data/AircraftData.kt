/*
 * Exposes the loaded aircraft list, finds an aircraft by id and checks a weight against that
 * aircraft's limits.
 */
package com.beltato.pilottoolkit.data

val aircraftRegistry: List<Aircraft> get() = DataLoader.aircraftRegistry

/**
 * Throws NoSuchElementException when no aircraft has this id.
 */
fun getAircraftById(id: String): Aircraft = aircraftRegistry.first { it.id == id }

/**
 * Checks run from most to least severe and the first match is returned. A weight above both max
 * ramp and MTOW yields only the blocking DANGER warning.
 */
fun checkWeightLimits(weight: Double, aircraft: Aircraft): WeightWarning? {
    val wl = aircraft.weightLimits ?: return null
    if (weight > wl.maxRamp) {
        return WeightWarning(
            level = WarningLevel.DANGER,
            message = "Exceeds ${aircraft.label} max ramp weight (${"%,d".format(wl.maxRamp)} lbs) — calculation blocked",
            blocksCalculation = true,
        )
    }
    if (wl.mtow != null && weight > wl.mtow) {
        return WeightWarning(
            level = WarningLevel.WARNING,
            message = "Exceeds ${aircraft.label} MTOW (${"%,d".format(wl.mtow)} lbs)",
        )
    }
    // Uses <=, so a weight exactly equal to minBew also warns.
    if (wl.minBew != null && weight <= wl.minBew) {
        return WeightWarning(
            level = WarningLevel.WARNING,
            message = "Weight is at or below typical BEW (${"%,d".format(wl.minBew)} lbs) — verify input",
        )
    }
    return null
}
