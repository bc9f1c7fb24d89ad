/*
 * Renders one lazy-list row per index: the item is read from items, marked selected when its hash
 * equals selected.value, and given callbacks that store it in removeTarget or moveTarget.
 */
package com.dralavia.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.dralavia.desktop.AppController
import com.dralavia.desktop.engine.TorrentItem

internal class MainScreenItemContent(
    private val items: List<TorrentItem>,
    private val controller: AppController,
    private val selected: State<String?>,
    private val removeTarget: MutableState<TorrentItem?>,
    private val moveTarget: MutableState<TorrentItem?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Both callbacks are remembered with item as key, so recompositions reuse the same lambdas
        // until the item at this index changes.
        TorrentRow(
            item,
            item.hash == selected.value,
            controller,
            remember(item) {
                { removeTarget.value = item }
            },
            remember(item) {
                { moveTarget.value = item }
            },
        )
    }
}
