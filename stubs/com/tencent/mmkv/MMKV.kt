/*
 * Stand-in for the MMKV key-value store: its native library can't load on the JVM. Only the members
 * that MmkvManager calls, each store kept in a properties file under the app's files folder.
 */
package com.tencent.mmkv

import android.content.Context
import org.json.JSONArray
import java.io.File
import java.util.Properties

class MMKV private constructor(private val file: File) {
    private val values = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    @Synchronized
    fun encode(key: String, value: String?): Boolean {
        if (value == null) values.remove(key) else values.setProperty(key, value)
        file.outputStream().use { values.store(it, null) }
        return true
    }

    fun encode(key: String, value: Boolean): Boolean = encode(key, value.toString())

    fun encode(key: String, value: Set<String>?): Boolean = encode(key, value?.let { JSONArray(it).toString() })

    @Synchronized
    fun decodeString(key: String): String? = values.getProperty(key)

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = decodeString(key)?.toBoolean() ?: defaultValue

    fun decodeStringSet(key: String): Set<String>? =
        decodeString(key)?.let { s -> JSONArray(s).let { a -> (0 until a.length()).map(a::getString).toSet() } }

    fun removeValueForKey(key: String) {
        encode(key, null as String?)
    }

    @Synchronized
    fun allKeys(): Array<String> = values.stringPropertyNames().toTypedArray()

    companion object {
        const val MULTI_PROCESS_MODE = 2
        private var root: File? = null
        private val stores = HashMap<String, MMKV>()

        /** Points every store at the app's files folder; returns that folder. */
        fun initialize(context: Context): String = synchronized(stores) {
            stores.clear()
            File(context.filesDir, "mmkv").apply { mkdirs(); root = this }.path
        }

        fun mmkvWithID(mmapID: String, mode: Int): MMKV = synchronized(stores) {
            stores.getOrPut(mmapID) { MMKV(File(checkNotNull(root) { "MMKV.initialize was not called" }, mmapID)) }
        }
    }
}
