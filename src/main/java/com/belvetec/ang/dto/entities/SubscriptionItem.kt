package com.belvetec.ang.dto.entities

/** A stored subscription; [updateInterval] is in minutes, [lastUpdated] in epoch milliseconds. */
data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var autoUpdate: Boolean = false,
    var updateInterval: Long = 0L,
    var lastUpdated: Long = 0L,
    var usageInfo: SubscriptionUsageInfo? = null,
)

/** A subscription with the guid it is stored under. */
data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)
