/*
 * Lists three VPN connection phases: off, connecting and on.
 */
package com.belvetec.ang.ui.avlodon

enum class VpnPhase {
    Off,
    Connecting,
    On,
}
