package com.beltato.pilottoolkit.data

/** A single fuel bucket: stage length mapped to fuel burn. */
data class FuelBucket(val stageLength: Double, val fuelBurn: Double)
