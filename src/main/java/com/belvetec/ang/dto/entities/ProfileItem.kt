package com.belvetec.ang.dto.entities

/** A stored server: its share link's scheme, remarks, address and the subscription it came from. */
data class ProfileItem(
    val configType: String = "",
    val remarks: String = "",
    val server: String = "",
    val serverPort: Int = 0,
    val subscriptionId: String = "",
)

/** What is learnt about a server: the delay of its last test, -1 when it failed, 0 when untested. */
data class ServerAffiliationInfo(val testDelayMillis: Long = 0L)
