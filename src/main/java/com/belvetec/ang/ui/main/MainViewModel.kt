/*
 * Keeps the main screens' state in StateFlows and turns each MainAction into work on storage, the
 * subscription updater and the VPN. reload() is the one place that rebuilds state from storage: it
 * refreshes uiState and pushes fresh rows into every per-subscription flow that serverGroupState
 * has already handed out, since those flows are made on first request and cached by id. Slow work
 * runs on Dispatchers.IO inside viewModelScope, and the flows are touched only after that work
 * returns, back on the scope's own dispatcher. The constructor calls reload(), so state is filled
 * before any collector subscribes.
 */
package com.belvetec.ang.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.handler.VpnServiceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A subscription as the screens see it. */
data class SubscriptionGroup(val id: String, val remarks: String, val usageInfo: SubscriptionUsageInfo?)

/**
 * readGroup fills testDelayMillis with 0 when no affiliation info is stored for the guid.
 */
data class ServerRow(val guid: String, val remarks: String, val testDelayMillis: Long)

data class ServerGroupState(val rows: List<ServerRow>)

/**
 * status is set only by the TestCurrentServer action; nothing in MainViewModel clears it.
 */
data class MainUiState(
    val isRunning: Boolean = false,
    val groups: List<SubscriptionGroup> = emptyList(),
    val selectedGroupId: String = "",
    val selectedGuid: String? = null,
    val isTesting: Boolean = false,
    val status: MainStatus? = null,
)

/** The screens' state, read from storage and the VPN, and the actions that change it. */
class MainViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    /**
     * Keyed by subscription id; serverGroupState adds entries, nothing removes them, and reload()
     * overwrites the value of each.
     */
    private val groupStates = HashMap<String, MutableStateFlow<ServerGroupState>>()

    init {
        reload()
    }

    /** The servers of subscription [id], following storage; one flow per id. */
    fun serverGroupState(id: String): StateFlow<ServerGroupState> =
        groupStates.getOrPut(id) { MutableStateFlow(readGroup(id)) }

    /** Reads again whether the VPN runs. */
    fun requestStatus() {
        _uiState.update { it.copy(isRunning = VpnServiceManager.isRunning) }
    }

    fun onAction(action: MainAction) {
        when (action) {
            MainAction.ToggleService -> io {
                if (VpnServiceManager.isRunning) VpnServiceManager.stopVpn() else VpnServiceManager.startVpn()
            }
            is MainAction.SelectGroup -> _uiState.update { it.copy(selectedGroupId = action.id) }
            is MainAction.SelectServer -> {
                // startVpn() below takes no guid, so the choice is written to storage first.
                MmkvManager.setSelectServer(action.guid)
                _uiState.update { it.copy(selectedGuid = action.guid) }
                // While connected, the new server takes over.
                if (_uiState.value.isRunning) io { VpnServiceManager.startVpn() }
            }
            MainAction.UpdateSubscriptions -> viewModelScope.launch {
                // The flag covers both the fetch and the reload, so the list already holds the new
                // servers when it turns false.
                _isLoading.value = true
                withContext(Dispatchers.IO) { SubscriptionUpdater.updateAll() }
                reload()
                _isLoading.value = false
            }
            MainAction.TestCurrentServer -> viewModelScope.launch {
                // With no selected server the action does nothing, and no status is posted.
                val guid = _uiState.value.selectedGuid ?: return@launch
                val result = withContext(Dispatchers.IO) { VpnServiceManager.testDelay(guid) }
                reload()
                // Example: a Result holding 120 gives ConnectionTestResult(120, ""); a failure
                // gives -1 with the exception's message, or its toString() when the message is
                // null.
                val test = ConnectionTestResult(result.getOrDefault(-1L), result.exceptionOrNull()?.let { it.message ?: it.toString() } ?: "")
                _uiState.update { it.copy(status = MainStatus.ConnectionTest(test)) }
            }
            MainAction.TestAllServers -> viewModelScope.launch {
                _uiState.update { it.copy(isTesting = true) }
                // The guid list is taken once, before any test starts, from whichever group is
                // selected at that moment.
                val guids = readGroup(_uiState.value.selectedGroupId).rows.map { it.guid }
                // Each guid gets its own async test, so they all run at once; awaitAll waits for
                // every one, and the results are dropped because reload() reads what storage holds
                // afterwards.
                withContext(Dispatchers.IO) { guids.map { async { VpnServiceManager.testDelay(it) } }.awaitAll() }
                reload()
                _uiState.update { it.copy(isTesting = false) }
            }
        }
    }

    /** Runs [block] off the main thread, then reads the VPN's state again. */
    private fun io(block: () -> Unit) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { block() }
            // Runs after block returns, so isRunning reflects any start or stop the block made.
            requestStatus()
        }
    }

    private fun reload() {
        val groups = MmkvManager.decodeSubscriptions().map { SubscriptionGroup(it.guid, it.subscription.remarks, it.subscription.usageInfo) }
        _uiState.update {
            it.copy(isRunning = VpnServiceManager.isRunning, groups = groups, selectedGuid = MmkvManager.getSelectServer())
        }
        // Only flows a screen has already requested are refreshed; any other id reads fresh data
        // when it is first requested.
        groupStates.forEach { (id, state) -> state.value = readGroup(id) }
    }

    /**
     * Scans every stored server and decodes its config, keeping those whose subscriptionId equals
     * id, in storage order; a guid whose config does not decode is skipped.
     */
    private fun readGroup(id: String) = ServerGroupState(
        MmkvManager.decodeAllServerList().mapNotNull { guid ->
            MmkvManager.decodeServerConfig(guid)?.takeIf { it.subscriptionId == id }?.let {
                ServerRow(guid, it.remarks, MmkvManager.decodeServerAffiliationInfo(guid)?.testDelayMillis ?: 0L)
            }
        },
    )
}
