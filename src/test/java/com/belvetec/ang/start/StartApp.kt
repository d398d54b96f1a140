package com.belvetec.ang.start

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.belvetec.ang.ui.main.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): runs MainActivity under Robolectric, Android's host here, and prints
 * what the screen shows. `-Dtab=Серверы` (a bottom-bar label) opens that tab first. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // The backdrop and the orb animate forever, so the clock is driven by hand.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(3_000)
        System.getProperty("tab")?.takeIf { it.isNotEmpty() }?.let {
            compose.onAllNodesWithText(it)[0].performClick()
            compose.mainClock.advanceTimeBy(1_000)
        }
        val texts = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
                // Only what lies on the screen: the pager keeps its neighbouring tabs composed beside it.
                .filter { it.boundsInRoot.overlaps(root.boundsInRoot) }
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }.toList()
        }
        println("── " + compose.activity.title + " ──")
        texts.forEach { println(it) }
    }
}
