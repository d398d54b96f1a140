package com.belvetec.ang

import android.app.Application
import com.tencent.mmkv.MMKV

/** Sets up storage before any screen or receiver reads it. */
class AvlodonApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        application = this
        MMKV.initialize(this)
    }

    companion object {
        lateinit var application: AvlodonApplication
            private set
    }
}
