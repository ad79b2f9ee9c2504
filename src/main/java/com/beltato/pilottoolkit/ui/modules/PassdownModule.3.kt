package com.beltato.pilottoolkit.ui.modules

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beltato.pilottoolkit.ui.theme.ToolkitColors

// Text field with a suggestion list shown below it while focused.
@Composable
private fun AutocompleteField(
    label: String, value: String,
    onValueChange: (String) -> Unit,
    suggestions: List<String>,
    autoCapitalize: Boolean = false,
    formatOnBlur: ((String) -> String)? = null,
    placeholder: String = "",
    modifier: Modifier = Modifier
) {
    val colors: ToolkitColors = LocalPTColors.current
    var expanded by remember { mutableStateOf(false) }
    var isFocused by remember { mutableStateOf(false) }

    // Suggestions start at two typed characters. A suggestion that equals the value, ignoring
    // case, is dropped, so the list empties once a full entry is typed: "ab" keeps "XABY" but
    // drops "AB".
    val filtered = if (value.length >= 2) {
        suggestions.filter {
            it.contains(value, ignoreCase = true) && !it.equals(value, ignoreCase = true)
        }
    } else emptyList()

    Column(modifier = modifier.fillMaxWidth()) {
        // Typed text is uppercased only when autoCapitalize is set. The keyboard always asks for
        // capital characters, whatever that flag says.
        PTTextField(
            label = label,
            value = value,
            onValueChange = { raw ->
                val processed = if (autoCapitalize) raw.uppercase() else raw
                onValueChange(processed)
                expanded = true
            },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Next),
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focusState ->
                    isFocused = focusState.isFocused
                    if (focusState.isFocused) expanded = true
                    if (!focusState.isFocused) {
                        expanded = false
                        // Apply format on blur
                        if (formatOnBlur != null && value.isNotBlank()) {
                            // This calls the caller's callback directly, so the formatted text
                            // skips the uppercase step applied to typed input. Blank values are
                            // never formatted.
                            onValueChange(formatOnBlur(value))
                        }
                    }
                },
            placeholder = { Text(placeholder, fontSize = 13.sp, color = colors.textMuted) }
        )

        // The list appears only while the field has focus and at least one suggestion matches.
        if (isFocused && filtered.isNotEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(containerColor = colors.surfaceVariant),
                border = BorderStroke(0.5.dp, colors.border)
            ) {
                // The list is capped at 160dp and scrolls past that height.
                Column(
                    modifier = Modifier
                        .heightIn(max = 160.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // At most six matches are listed. Tapping one hands it to the caller
                    // unchanged, not uppercased.
                    filtered.take(6).forEach { suggestion ->
                        Text(
                            text = suggestion,
                            fontSize = 13.sp,
                            color = colors.text,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onValueChange(suggestion); expanded = false }
                                .padding(horizontal = 12.dp, vertical = 10.dp)
                        )
                    }
                }
            }
        }
    }
}
