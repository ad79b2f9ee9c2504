package com.beltato.pilottoolkit.data

/** A named set of fuel buckets (lookup table). */
data class FuelProfile(val name: String, val buckets: List<FuelBucket>)
