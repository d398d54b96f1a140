/*
 * Keeps the app's data in five MMKV stores opened in multi-process mode: the main store, server
 * records, test results, subscriptions and settings. Records are Gson JSON strings keyed by guid.
 * Settings hold plain strings, booleans and a string set. The main store holds the chosen guid and
 * a JSON array of every server guid. encodeServerConfig and removeServer keep that array in step
 * with the server store, and removal also drops the server's test result.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.ServerAffiliationInfo
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.google.gson.Gson
import com.tencent.mmkv.MMKV

/** The app's storage over MMKV: servers, their test results, subscriptions and settings, as JSON records. */
object MmkvManager {
    /**
     * Saved data is found only under these store names, so renaming one leaves its records unread.
     */
    private const val ID_MAIN = "MAIN"
    private const val ID_PROFILE_CONFIG = "PROFILE_CONFIG"
    private const val ID_SERVER_AFF = "SERVER_AFF"
    private const val ID_SUB = "SUB"
    private const val ID_SETTING = "SETTING"
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_SERVER_LIST = "SERVER_LIST"
    /**
     * Keys under which the boot switch and the per-app set are saved in the settings store.
     */
    private const val PREF_START_ON_BOOT = "pref_is_booted"
    private const val PREF_PER_APP_SET = "pref_per_app_proxy_set"

    private val gson = Gson()

    // Looked up on each use, so a store set up again by MMKV.initialize is the one read.
    private val mainStorage get() = MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE)
    private val profileStorage get() = MMKV.mmkvWithID(ID_PROFILE_CONFIG, MMKV.MULTI_PROCESS_MODE)
    private val serverAffStorage get() = MMKV.mmkvWithID(ID_SERVER_AFF, MMKV.MULTI_PROCESS_MODE)
    private val subStorage get() = MMKV.mmkvWithID(ID_SUB, MMKV.MULTI_PROCESS_MODE)
    private val settingsStorage get() = MMKV.mmkvWithID(ID_SETTING, MMKV.MULTI_PROCESS_MODE)

    /**
     * Null until a server is chosen. The guid isn't checked against the list, so it can name a
     * removed server, and decodeServerConfig then gives null.
     */
    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)

    fun setSelectServer(guid: String) {
        mainStorage.encode(KEY_SELECTED_SERVER, guid)
    }

    /**
     * A missing key gives an empty list; otherwise guids come in the order they were appended.
     */
    fun decodeAllServerList(): List<String> =
        mainStorage.decodeString(KEY_SERVER_LIST)?.let { gson.fromJson(it, Array<String>::class.java).toList() }.orEmpty()

    fun decodeServerConfig(guid: String): ProfileItem? =
        profileStorage.decodeString(guid)?.let { gson.fromJson(it, ProfileItem::class.java) }

    /** Stores the server and appends its guid to the server list when it is new. */
    fun encodeServerConfig(guid: String, config: ProfileItem) {
        // The record is written even when the guid is already listed, so saving again replaces the
        // server but keeps its place.
        profileStorage.encode(guid, gson.toJson(config))
        val list = decodeAllServerList()
        if (guid !in list) mainStorage.encode(KEY_SERVER_LIST, gson.toJson(list + guid))
    }

    fun removeServer(guid: String) {
        // Rewrites the list without the guid, then drops the record and its test result.
        mainStorage.encode(KEY_SERVER_LIST, gson.toJson(decodeAllServerList() - guid))
        profileStorage.removeValueForKey(guid)
        serverAffStorage.removeValueForKey(guid)
    }

    fun decodeServerAffiliationInfo(guid: String): ServerAffiliationInfo? =
        serverAffStorage.decodeString(guid)?.let { gson.fromJson(it, ServerAffiliationInfo::class.java) }

    /**
     * Replaces the whole record with one that holds only this delay.
     */
    fun encodeServerTestDelayMillis(guid: String, testDelayMillis: Long) {
        serverAffStorage.encode(guid, gson.toJson(ServerAffiliationInfo(testDelayMillis)))
    }

    /**
     * Ordered by guid text, not by when each was added; keys with no string value are skipped.
     */
    fun decodeSubscriptions(): List<SubscriptionCache> =
        subStorage.allKeys().sorted().mapNotNull { guid -> decodeSubscription(guid)?.let { SubscriptionCache(guid, it) } }

    fun decodeSubscription(guid: String): SubscriptionItem? =
        subStorage.decodeString(guid)?.let { gson.fromJson(it, SubscriptionItem::class.java) }

    fun encodeSubscription(guid: String, subItem: SubscriptionItem) {
        subStorage.encode(guid, gson.toJson(subItem))
    }

    fun encodeSettings(key: String, value: String?) {
        settingsStorage.encode(key, value)
    }

    fun encodeSettings(key: String, value: Boolean) {
        settingsStorage.encode(key, value)
    }

    fun decodeSettingsString(key: String): String? = settingsStorage.decodeString(key)

    /**
     * defaultValue comes back when the key was never written.
     */
    fun decodeSettingsBool(key: String, defaultValue: Boolean): Boolean = settingsStorage.decodeBool(key, defaultValue)

    fun decodeStartOnBoot(): Boolean = decodeSettingsBool(PREF_START_ON_BOOT, false)

    fun encodeStartOnBoot(startOnBoot: Boolean) {
        encodeSettings(PREF_START_ON_BOOT, startOnBoot)
    }

    /** Packages that go through the VPN; empty means every app. */
    fun decodePerAppSet(): Set<String> = settingsStorage.decodeStringSet(PREF_PER_APP_SET).orEmpty()

    /**
     * Replaces the whole set; saving an empty set means every app again.
     */
    fun encodePerAppSet(packages: Set<String>) {
        settingsStorage.encode(PREF_PER_APP_SET, packages)
    }
}
