package com.belvetec.ang.ui.main

/** One-off results for the screens; plain classes, so two equal results still change the state. */
sealed class MainStatus {
    class ConnectionTest(val result: ConnectionTestResult) : MainStatus()
}

/** A server test: [delayMillis] when it answered, else [errorMessage] (empty on success). */
class ConnectionTestResult(val delayMillis: Long, val errorMessage: String)
