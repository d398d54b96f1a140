/*
 * Animates the pager back to its first page, index zero.
 */
package com.belvetec.ang.ui.avlodon

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollPagerToStart(pager: PagerState) {
    pager.animateScrollToPage(0)
}
