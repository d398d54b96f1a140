package com.belvetec.ang.ui.avlodon

/** Non-tab destinations (support, about); [None] when no page is open. */
enum class AvPage { None, Support, About }
