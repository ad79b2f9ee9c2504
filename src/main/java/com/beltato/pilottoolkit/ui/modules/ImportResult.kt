/*
 * Plain value holder for three counts: imported, skipped and total.
 */
package com.beltato.pilottoolkit.ui.modules

data class ImportResult(val imported: Int, val skipped: Int, val total: Int)
