/*
 * Enumerates the app's modules. Each entry carries a short label, a full title and a one-line
 * subtitle of descriptive text, all fixed strings.
 */
package com.beltato.pilottoolkit.ui

/**
 * Declaration order sets each entry's ordinal and its position in entries, so reordering the
 * entries changes both.
 */
enum class Module(val label: String, val title: String, val subtitle: String) {
    PASSDOWN("Passdown", "Passdown", "Crew passdown · Maintenance status · History"),
    FUEL("Fuel", "Fuel Order Calculator", "ASTM D1250 Table 6B density correction · Quantities rounded up to nearest 10"),
    PAVEMENT("Pavement", "Pavement Strength / ESWL", "PCN/PCR · ESWL · Pavement classification"),
    CROSSWIND("Crosswind", "Crosswind Calculator", "Headwind, tailwind, and crosswind components"),
    BUCKETS("Buckets", "Fuel Buckets", "Stage length vs. fuel burn schedule"),
    FL("FL / m", "Flight Level ↔ Meters", "ICAO conversion table · China RVSM FLAS"),
    HF("HF Freq", "HF Frequencies", "Active ARINC HF assignments · Atlantic & Pacific"),
}
