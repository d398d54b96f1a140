/*
 * Animates the pager to a page chosen by its zero-based index.
 */
package com.belvetec.ang.ui.avlodon

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollPagerToIndex(pager: PagerState, target: Int) {
    pager.animateScrollToPage(target)
}
