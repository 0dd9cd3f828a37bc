/*
 * Reads and writes two user settings, a bell name and a vibrate flag, in the app's default shared
 * preferences, returning fixed defaults for keys never written; each setter commits at once
 * through one editor created at construction.
 */
package com.prirelor.digitalschoolbell

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class Preferences(context: Context) {

//    Wrapper around the default shared preferences. Stores the bell name
//    and the bell vibrate state.

    private val DEFAULT_BELL_NAME = "School Bell 1"
    private val KEY_BELL_NAME = "key_bell_name"

    var bellName: String
        get() = mSharedPreferences.getString(KEY_BELL_NAME, DEFAULT_BELL_NAME)!!
        set(bellName) {
            mEditor.putString(KEY_BELL_NAME, bellName)
            mEditor.commit()
        }

    private val DEFAULT_SHOULD_VIBRATE = true
    private val KEY_VIBRATE = "key_vibrate"

    var vibrate: Boolean
        get() = mSharedPreferences.getBoolean(KEY_VIBRATE, DEFAULT_SHOULD_VIBRATE)
        set(vibrate) {
            mEditor.putBoolean(KEY_VIBRATE, vibrate)
            mEditor.commit()
        }

    private val mSharedPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    private val mEditor: SharedPreferences.Editor

    /**
     * This runs after the mSharedPreferences initializer above because Kotlin initializes
     * properties and init blocks in declaration order; swapping them would call edit() on an unset
     * field.
     */
    init {
        mEditor = mSharedPreferences.edit()
    }
}
