package com.beltato.pilottoolkit.ui.modules

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Passdown screen with three tabs, Entry, Archive and Import. The form, search and import state
 * all live here, so switching tabs does not lose input.
 */
@Composable
fun PassdownModule(context: Context) {
    // State
    val activeTabState = remember { mutableStateOf("history") }
    var activeTab by activeTabState
    var passdowns by remember { mutableStateOf<List<Passdown>>(emptyList()) }
    var lookups by remember { mutableStateOf<Map<String, List<String>>>(emptyMap()) }
    var selected by remember { mutableStateOf<Passdown?>(null) }

    // Form
    var registration by remember { mutableStateOf("") }
    var date by remember { mutableStateOf("") }
    var airport by remember { mutableStateOf("") }
    var fbo by remember { mutableStateOf("") }
    var fboPhone by remember { mutableStateOf("") }
    var pic by remember { mutableStateOf("") }
    var sic by remember { mutableStateOf("") }
    var ca1 by remember { mutableStateOf("") }
    var oncomingPic by remember { mutableStateOf("") }
    var oncomingSic by remember { mutableStateOf("") }
    var maintenance by remember { mutableStateOf("") }
    var narrative by remember { mutableStateOf("") }
    var editingId by remember { mutableStateOf<String?>(null) }
    var formStatus by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Import state
    var importFile by remember { mutableStateOf<Uri?>(null) }
    var importBusy by remember { mutableStateOf(false) }
    val importStatusState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var importStatus by importStatusState
    val importedPassdownsState = remember { mutableStateOf<List<Passdown>>(emptyList()) }
    var importedPassdowns by importedPassdownsState
    val existingIdsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var existingIds by existingIdsState
    val newIdsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var newIds by newIdsState
    var confirmActive by remember { mutableStateOf(false) }

    // Search filters
    var searchText by remember { mutableStateOf("") }
    var searchDate by remember { mutableStateOf("") }
    var searchRegistration by remember { mutableStateOf("") }

    // Parses the chosen file and fills the import preview
    val launchFileImport = remember { { uri: Uri? ->
        onFileImport(context, importStatusState, importedPassdownsState, existingIdsState, newIdsState, activeTabState, uri)
    } }

    // Helper functions
    fun refresh() {
        // This reloads everything from storage. The lookup keys must match the type strings passed
        // to addLookup.
        passdowns = getAllPassdowns(context)
        lookups = mapOf(
            "registration" to getLookups(context, "registration"),
            "airport" to getLookups(context, "airport"),
            "fbo" to getLookups(context, "fbo"),
            "crew" to getLookups(context, "crew")
        )
    }

    fun clearForm() {
        registration = ""
        // The date is reset to today instead of blank, so the required-date check starts
        // satisfied.
        date = todayDate()
        airport = ""
        fbo = ""
        fboPhone = ""
        pic = ""
        sic = ""
        ca1 = ""
        oncomingPic = ""
        oncomingSic = ""
        maintenance = ""
        narrative = ""
        editingId = null
        formStatus = null
    }

    fun handleSave() {
        // Only registration and date are required. Whitespace-only input counts as missing.
        if (registration.isBlank() || date.isBlank()) {
            formStatus = "error" to "Registration and date are required."
            return
        }

        // Local time with no zone offset, second precision, in the form yyyy-MM-ddTHH:mm:ss.
        // Locale.US keeps the digits ASCII.
        val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
        // Editing keeps the original createdAt and lastSentAt. If editingId is not found in the
        // loaded list, createdAt falls back to now and lastSentAt falls back to "".
        val existing = editingId?.let { id -> passdowns.find { it.id == id } }

        val record = Passdown(
            id = editingId ?: UUID.randomUUID().toString().take(12),
            date = date,
            registration = registration.trim().uppercase(),
            airport = airport.trim().uppercase(),
            fbo = fbo.trim(),
            fboPhone = fboPhone.trim(),
            pic = pic.trim(),
            sic = sic.trim(),
            ca1 = ca1.trim(),
            oncomingPic = oncomingPic.trim(),
            oncomingSic = oncomingSic.trim(),
            maintenance = maintenance.trim(),
            narrative = narrative.trim(),
            createdAt = existing?.createdAt ?: now,
            updatedAt = now,
            lastSentAt = existing?.lastSentAt ?: ""
        )

        savePassdownRecord(context, record)

        // Save lookups
        listOf(
            record.registration to "registration",
            record.airport to "airport",
            record.fbo to "fbo"
        ).forEach { (value, type) ->
            if (value.isNotBlank()) addLookup(context, type, value)
        }
        // All five crew fields feed a single shared "crew" lookup list.
        listOf(record.pic, record.sic, record.ca1, record.oncomingPic, record.oncomingSic).forEach { name ->
            if (name.isNotBlank()) addLookup(context, "crew", name)
        }

        refresh()
        // This must run before editingId is reset on line 144, because it reads editingId to
        // choose the message.
        formStatus = "success" to if (editingId != null) "Passdown updated." else "Passdown saved."
        // After an update the fields stay filled. After a new save the form is reset.
        if (editingId == null) clearForm()
        editingId = null
    }

    fun handleEdit(passdown: Passdown) {
        registration = passdown.registration
        date = passdown.date
        airport = passdown.airport
        fbo = passdown.fbo
        fboPhone = passdown.fboPhone
        pic = passdown.pic
        sic = passdown.sic
        ca1 = passdown.ca1
        oncomingPic = passdown.oncomingPic
        oncomingSic = passdown.oncomingSic
        maintenance = passdown.maintenance
        narrative = passdown.narrative
        editingId = passdown.id
        activeTab = "form"
    }

    fun handleDelete(id: String) {
        deletePassdownRecord(context, id)
        refresh()
        // Drops the selection if it pointed at the deleted record, so the archive does not show a
        // removed passdown.
        if (selected?.id == id) selected = null
        activeTab = "history"
    }

    Column {
        // Sub-navigation
        PillNavCompact(
            items = listOf("form" to "Entry", "history" to "Archive", "import" to "Import"),
            active = activeTab,
            onSelect = { activeTab = it },
            modifier = Modifier.padding(bottom = 12.dp)
        )

        // Status message
        formStatus?.let { (type, message) ->
            StatusMessage(type = type, message = message)
            Spacer(modifier = Modifier.height(12.dp))
        }

        // A tab value other than these three renders nothing below the navigation.
        when (activeTab) {
            "form" -> PassdownForm(
                registration = registration,
                onRegistrationChange = { registration = it },
                date = date,
                onDateChange = { date = it },
                airport = airport,
                onAirportChange = { airport = it },
                fbo = fbo,
                onFboChange = {
                    fbo = it.uppercase()
                    formStatus = null
                },
                fboPhone = fboPhone,
                onFboPhoneChange = { fboPhone = it },
                pic = pic,
                onPicChange = {
                    pic = it.uppercase()
                    formStatus = null
                },
                sic = sic,
                onSicChange = {
                    sic = it.uppercase()
                    formStatus = null
                },
                ca1 = ca1,
                onCa1Change = {
                    ca1 = it.uppercase()
                    formStatus = null
                },
                oncomingPic = oncomingPic,
                onOncomingPicChange = { oncomingPic = it },
                oncomingSic = oncomingSic,
                onOncomingSicChange = { oncomingSic = it },
                maintenance = maintenance,
                onMaintenanceChange = {
                    maintenance = it
                    formStatus = null
                },
                narrative = narrative,
                onNarrativeChange = { narrative = it },
                lookups = lookups,
                editingId = editingId,
                onSave = ::handleSave,
                onCancel = {
                    clearForm()
                    activeTab = "history"
                }
            )

            "history" -> PassdownHistory(
                passdowns = passdowns,
                selected = selected,
                onSelect = { selected = it },
                onEdit = ::handleEdit,
                onDelete = ::handleDelete,
                onNewPassdown = { activeTab = "form" },
                searchText = searchText,
                onSearchTextChange = { searchText = it },
                searchDate = searchDate,
                onSearchDateChange = { searchDate = it },
                searchRegistration = searchRegistration,
                onSearchRegistrationChange = { searchRegistration = it }
            )

            "import" -> PassdownImport(
                file = importFile,
                onFileSelect = { uri ->
                    importFile = uri
                    importStatus = null
                    importedPassdowns = emptyList()
                    confirmActive = false
                },
                onParse = {
                    if (importFile != null) {
                        launchFileImport(importFile)
                    }
                },
                importedPassdowns = importedPassdowns,
                existingIds = existingIds,
                newIds = newIds,
                onConfirm = {},
                onCancel = {
                    importedPassdowns = emptyList()
                    importStatus = null
                    confirmActive = false
                },
                status = importStatus,
                busy = importBusy,
                confirmActive = confirmActive
            )
        }
    }
}

/**
 * Parses a picked file into the import preview. On success it leaves importStatus untouched. A
 * null uri does nothing, including on a cancelled pick.
 */
private fun onFileImport(
    context: Context,
    importStatus: MutableState<Pair<String, String>?>,
    importedPassdowns: MutableState<List<Passdown>>,
    existingIds: MutableState<Set<String>>,
    newIds: MutableState<Set<String>>,
    activeTab: MutableState<String>,
    uri: Uri?
) {
    uri ?: return
    try {
        // openInputStream can return null; the exception thrown here is caught below and shown as
        // an import error, like any parse or storage failure.
        val inputStream = context.contentResolver.openInputStream(uri) ?: throw Exception("Cannot read file")

        val parsed = parsePtzStream(inputStream)
        // An empty result leaves the preview as it was cleared by onFileSelect.
        if (parsed.isEmpty()) {
            importStatus.value = "error" to "No valid passdowns found in file."
            return
        }

        val allPassdowns = getAllPassdowns(context)
        val existingIdSet = allPassdowns.map { it.id }.toSet()
        // The preview lists every parsed record, but only ids absent from local storage count as
        // new. A record already stored keeps its id in existingIds.
        val newIdList = parsed.filter { it.id !in existingIdSet }

        importedPassdowns.value = parsed
        existingIds.value = existingIdSet
        newIds.value = newIdList.map { it.id }.toSet()
        // Switches to the Import tab so the preview is shown even when parsing was started from
        // elsewhere.
        activeTab.value = "import"
    } catch (e: Exception) {
        // If the exception has no message, this reads "Import failed: null".
        importStatus.value = "error" to "Import failed: ${e.message}"
    }
}
