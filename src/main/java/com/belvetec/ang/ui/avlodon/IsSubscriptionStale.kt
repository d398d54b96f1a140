package com.belvetec.ang.ui.avlodon

/** Makes sure auto-update is set up, then reports whether the subscription is stale. */
internal fun isSubscriptionStale(id: String): Boolean {
    // Auto-update setup runs before every staleness check, not just the first.
    AvlodonConfig.ensureAutoUpdate()
    return AvlodonConfig.subscriptionStale(id)
}
