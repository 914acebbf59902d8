/*
 * Each invoke returns a new integer state starting at 0, so selection begins on the first tab.
 */
package com.velsanex.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object RootNavTabState : () -> MutableIntState {
    override fun invoke() = mutableIntStateOf(0)
}
