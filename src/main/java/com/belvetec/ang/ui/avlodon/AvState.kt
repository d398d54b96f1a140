package com.belvetec.ang.ui.avlodon

import com.belvetec.ang.dto.entities.SubscriptionUsageInfo

/** Everything the shell needs to render. */
class AvState(
    val phase: VpnPhase,
    val servers: List<AvServer>,
    val selected: AvServer?,
    val usage: SubscriptionUsageInfo?,
    val loading: Boolean,
    val testing: Boolean,
    val currentPing: Long?,
    val sessionSec: Long,
    val down: Float,
    val up: Float,
    val sessionDown: Long,
    val sessionUp: Long,
    val history: List<Float>,
)
