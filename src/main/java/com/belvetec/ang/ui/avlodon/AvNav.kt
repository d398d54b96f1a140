package com.belvetec.ang.ui.avlodon

/** Navigation + action callbacks for the shell. */
class AvNav(
    val go: (AvTab) -> Unit,
    val open: (AvPage) -> Unit,
    val back: () -> Unit,
    val support: () -> Unit,
    val bot: () -> Unit,
    val toggle: () -> Unit,
)
