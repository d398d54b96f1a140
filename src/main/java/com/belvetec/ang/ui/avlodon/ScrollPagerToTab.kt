/*
 * Animates the pager to the page at the tab's enum ordinal.
 */
package com.belvetec.ang.ui.avlodon

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollPagerToTab(pager: PagerState, tab: AvTab) {
    pager.animateScrollToPage(tab.ordinal)
}
