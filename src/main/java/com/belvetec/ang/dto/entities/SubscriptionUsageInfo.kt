package com.belvetec.ang.dto.entities

/** Usage of a subscription from its `subscription-userinfo` header: bytes, and [expire] in unix seconds. */
data class SubscriptionUsageInfo(
    val upload: Long = 0L,
    val download: Long = 0L,
    val total: Long = 0L,
    val expire: Long = 0L,
)
