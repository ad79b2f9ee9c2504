/*
 * Provides the small semibold "Update to Today & Send" text as a reusable composable label.
 */
package com.beltato.pilottoolkit.ui.modules

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object PassdownLabels {

    /**
     * The RowScope receiver matches row-scoped content slots such as a Material Button's content,
     * so it can only be invoked inside such a scope.
     */
    internal val updateToTodayAndSendLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Update to Today & Send", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
