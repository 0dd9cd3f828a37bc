package com.prirelor.digitalschoolbell

import android.app.Application

/**
 * Application subclass whose onCreate only defers to the platform.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
    }
}
