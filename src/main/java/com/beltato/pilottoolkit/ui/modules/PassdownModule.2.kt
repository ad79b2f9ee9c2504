package com.beltato.pilottoolkit.ui.modules

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beltato.pilottoolkit.ui.theme.ToolkitTheme
import java.io.IOException
import java.io.InputStream
import org.json.JSONException

/**
 * Save a list of passdowns to local storage, and seed the lookup dictionary with
 * their registrations, airports, FBOs and crew. Returns how many were saved.
 */
fun importSelectedPassdownRecords(context: Context, selected: List<Passdown>): Int {
    var imported = 0
    selected.forEach { p ->
        savePassdownRecord(context, p)
        // Blank fields are skipped so the lookup dictionary never gets empty entries.
        if (p.registration.isNotBlank()) addLookup(context, "registration", p.registration)
        if (p.airport.isNotBlank()) addLookup(context, "airport", p.airport)
        if (p.fbo.isNotBlank()) addLookup(context, "fbo", p.fbo)
        // All five crew slots feed the same "crew" lookup category.
        listOf(p.pic, p.sic, p.ca1, p.oncomingPic, p.oncomingSic).forEach {
            if (it.isNotBlank()) addLookup(context, "crew", it)
        }
        imported++
    }
    return imported
}

/**
 * Import passdowns from a .ptz stream that aren't already present
 * locally (matched by ID). Skips duplicates.
 */
@Throws(IOException::class, JSONException::class)
fun importPassdownPtz(context: Context, inputStream: InputStream): ImportResult {
    // If parsing throws, the exception propagates before any record is saved.
    val listFromZip = parsePtzStream(inputStream)
    // IDs are read once before saving, so records are only checked against what was stored before
    // this import.
    val existingIds = getAllPassdowns(context).map { it.id }.toSet()
    var imported = 0
    var skipped = 0
    val selected = listFromZip.filter { it.id !in existingIds }
    imported = importSelectedPassdownRecords(context, selected)
    // Every selected record counts as imported, so this is the number already present by ID. For
    // example, 10 records in the archive with 3 IDs already stored gives 7 imported and 3 skipped.
    skipped = listFromZip.size - imported

    return ImportResult(imported, skipped, listFromZip.size)
}

/**
 * Outlined text field that shows the options matching the current value in a card
 * below it while the field is focused and the suggestion menu is open.
 */
@Composable
fun AutocompleteField(
    value: String,
    onValueChange: (String) -> Unit,
    options: List<String>,
    placeholder: String,
    showOnType: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Email,
    formatter: ((String) -> String)? = null
) {
    val colors = ToolkitTheme.colors
    var menuExpanded by remember { mutableStateOf(false) }
    var isFocused by remember { mutableStateOf(false) }
    val filteredOptions = options.filter { it.contains(value, ignoreCase = true) }
    // The empty check matters because every option contains an empty string, so an empty field
    // would otherwise list every option on focus.
    val showDropdown = menuExpanded && isFocused && filteredOptions.isNotEmpty() && value.isNotEmpty()

    Column {
        OutlinedTextField(
            value = value,
            onValueChange = { it: String -> if (showOnType) menuExpanded = true; onValueChange(it) },
            modifier = Modifier.fillMaxWidth().onFocusChanged { fs -> if (fs.isFocused) { menuExpanded = true; isFocused = true } else { value.let { v -> onValueChange(formatter?.invoke(v) ?: v) }; isFocused = false; menuExpanded = false } },
            textStyle = LocalTextStyle.current.copy(fontSize = 13.sp, fontWeight = FontWeight.Medium),
            placeholder = { Text(placeholder, fontSize = 12.sp, color = colors.textSecondary) },
            singleLine = true,
            shape = RoundedCornerShape(8.dp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.text,
                unfocusedTextColor = colors.text,
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                cursorColor = colors.accent,
                focusedBorderColor = colors.accent,
                unfocusedBorderColor = colors.border
            )
        )
        if (showDropdown) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 8.dp, bottomStart = 8.dp),
                colors = CardDefaults.cardColors(containerColor = colors.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
                border = BorderStroke(1.dp, colors.border)
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    filteredOptions.forEach { suggestion ->
                        Text(suggestion, fontSize = 13.sp, color = colors.text, modifier = Modifier.fillMaxWidth().clickable {
                            // Picking a suggestion replaces the whole value and closes the menu,
                            // while the field keeps focus.
                            onValueChange(suggestion)
                            menuExpanded = false
                        }.padding(12.dp))
                    }
                }
            }
        }
    }
}
