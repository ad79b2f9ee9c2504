package com.beltato.pilottoolkit.data

// ═══════════════════════════════════════════════════════════════════════════════
// FLIGHT LEVEL DATA — loaded from reference.json via DataLoader.
// ═══════════════════════════════════════════════════════════════════════════════

val metersToFeetTable: List<FlightLevelEntry>
    get() = DataLoader.metersToFeetTable

/**
 * Like metersToFeetTable, this reads DataLoader on every access, so it stays empty until
 * DataLoader.init runs and reflects later reloads.
 */
val chinaFLAS: List<FlightLevelEntry>
    get() = DataLoader.chinaFLAS

/** Valid RVSM flight levels for Chinese eastbound directions */
val chinaRVSMEastbound: Set<Int>
    get() = DataLoader.chinaRVSMEastbound

/** Valid RVSM flight levels for Chinese westbound directions */
val chinaRVSMWestbound: Set<Int>
    get() = DataLoader.chinaRVSMWestbound
