package com.prirelor.digitalschoolbell

import android.app.Application
import com.prirelor.digitalschoolbell.custom.RateDialog

/**
 * Application subclass whose onCreate counts one app start for the rate prompt.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        RateDialog.with(this)
    }
}
