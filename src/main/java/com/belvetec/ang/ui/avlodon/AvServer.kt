package com.belvetec.ang.ui.avlodon

/** A server row for the native UI. */
data class AvServer(
    val guid: String, val flag: String, val country: String, val city: String,
    val title: String, val tag: String, val ping: Long,
)
