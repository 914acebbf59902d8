/*
 * Draws one navigation bar item per title in a row, with all items sharing one integer state that
 * holds the selected index; clicking an item writes its index there, so on recomposition that item
 * shows as selected and its icon tint switches to primary.
 */
package com.velsanex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

@Composable
internal fun RowScope.RootNavTabItems(tab: MutableIntState) {
    // An entry's position in this list is the index its tab writes to the state, so reordering
    // entries changes what each tab stores.
    val titles = listOf("通话", "设置", "日志")
    titles.forEachIndexed { idx, label ->
        val selected = tab.intValue == idx
        val tint = if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
        // Keyed on tab and idx, the same click lambda is reused across recompositions until either
        // key changes.
        val onTabClick = remember(tab, idx) { { tab.intValue = idx } }
        NavigationBarItem(
            selected = selected,
            onClick = onTabClick,
            icon = { tabIcon(idx, tint) },
            label = { tabLabel(label) },
            colors = NavigationBarItemDefaults.colors(
                selectedTextColor = MaterialTheme.colorScheme.primary,
                indicatorColor = MaterialTheme.colorScheme.primaryContainer,
            ),
        )
    }
}
