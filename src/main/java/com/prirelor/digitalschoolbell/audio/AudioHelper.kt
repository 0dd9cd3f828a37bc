/*
 * Wraps the system AudioManager for one audio stream, so callers can read, set, raise, lower or
 * mute that stream's volume. It raises and lowers the volume in fixed steps. The step size is
 * taken from the stream's maximum when the object is built. Each step operation first reads the
 * current level and then writes a new one.
 */
package com.prirelor.digitalschoolbell.audio

import android.app.Activity
import android.content.Context
import android.media.AudioManager

class AudioHelper(
    private val mActivity: Activity,
    private val mStreamType: Int,
    volumeStepCount: Int
) {
    private val mAudioManager: AudioManager = mActivity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val maxVolumeLevel: Int
        get() = mAudioManager.getStreamMaxVolume(mStreamType)
    val volumeLevel: Int
        get() = mAudioManager.getStreamVolume(mStreamType)
    /**
     * Integer division rounds down, so a maximum of 15 with 4 steps gives 3; raising from 0 gives
     * 3, 6, 9, 12, then 15, because 12+3 is not above 15.
     */
    private val volumeStepLevel: Int = maxVolumeLevel / volumeStepCount

    fun setVolumeLevel(newVolume: Int) {
        // Flag 0 changes the level without showing the system volume UI or playing a sound.
        mAudioManager.setStreamVolume(
            mStreamType, newVolume, 0
        )
    }

    fun controlStream() {
        // Makes the activity's hardware volume keys adjust this stream.
        mActivity.volumeControlStream = mStreamType
    }

    fun volumeUp(): Boolean {
        // Returns false when nothing can change, so callers can tell a no-op from a real step.
        if (volumeLevel == maxVolumeLevel) return false
        mAudioManager.setStreamVolume(
            mStreamType,
            if (volumeLevel + volumeStepLevel > mAudioManager.getStreamMaxVolume(mStreamType)) mAudioManager.getStreamMaxVolume(
                mStreamType
            ) else volumeLevel + volumeStepLevel,
            0
        )
        return true
    }

    fun volumeDown(): Boolean {
        if (volumeLevel == 0) return false
        mAudioManager.setStreamVolume(
            mStreamType,
            if (volumeLevel - volumeStepLevel < 0) 0 else volumeLevel - volumeStepLevel,
            0
        )
        return true
    }

    fun mute(): Boolean {
        if (volumeLevel == 0) return false
        mAudioManager.setStreamVolume(mStreamType, 0, 0)
        return true
    }

}
