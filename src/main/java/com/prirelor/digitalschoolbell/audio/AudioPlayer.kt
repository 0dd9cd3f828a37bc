/*
 * Plays a sound resource on a loop through one MediaPlayer held in the companion, and can run a
 * repeating vibration alongside it. prepare must run before play or setVibrations, because both
 * dereference the player. stop stops the sound and vibration, then builds a fresh player for the
 * last resource so play can be called again. Because the player, vibrator and pattern are
 * companion fields, all instances share them, and each new instance overwrites the vibrator and
 * pattern.
 */
package com.prirelor.digitalschoolbell.audio

import android.content.Context
import android.media.MediaPlayer
import android.os.Vibrator
import android.util.Log

class AudioPlayer(private val mContext: Context) {
    private var mVibrations = false
    private var mListener: (() -> Unit)? = null
    private var mLastResourceId = 0
    fun isPlaying(): Boolean {
        return mMediaPlayer != null && mMediaPlayer!!.isPlaying
    }

    /**
     * Turning vibration off cancels it at once; turning it on starts vibrating only if sound is
     * already playing.
     */
    fun setVibrations(vibrationsEnabled: Boolean) {
        mVibrations = vibrationsEnabled
        if (!mVibrations) {
            mVibrator!!.cancel()
            Log.e("Vibrate_off", mVibrator.toString())
        } else if (mMediaPlayer!!.isPlaying) {
            mVibrator!!.vibrate(mVibrationsPattern, 0)
        }
    }

    fun setListener(onPlaybackCompleted: (() -> Unit)?) {
        mListener = onPlaybackCompleted
    }

    fun prepare(resourceFileId: Int) {
        // The old player is released before it is replaced, and the id is kept so stop can rebuild
        // the player.
        if (mMediaPlayer != null) mMediaPlayer!!.release()
        mLastResourceId = resourceFileId
        mMediaPlayer = MediaPlayer.create(mContext, resourceFileId)
    }

    fun play() {
        mMediaPlayer!!.start()
        mMediaPlayer!!.setOnCompletionListener(onCompletionListener)
        // Repeat index 0 restarts the pattern from its start, so the vibration continues until
        // cancel is called.
        if (mVibrations) mVibrator!!.vibrate(mVibrationsPattern, 0)
        mMediaPlayer!!.isLooping = true
    }

    fun stop() {
        if (mMediaPlayer != null && mMediaPlayer!!.isPlaying) {
            mMediaPlayer!!.stop()
            mMediaPlayer!!.release()
            // A stopped MediaPlayer cannot simply be started again, so a new one is created from
            // the same resource.
            mMediaPlayer = MediaPlayer.create(mContext, mLastResourceId)
            mVibrator!!.cancel()
        }
    }

    fun release() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer!!.isPlaying) mMediaPlayer!!.stop()
            mMediaPlayer!!.release()
        }
    }

    private val onCompletionListener =
        MediaPlayer.OnCompletionListener { mVibrator!!.cancel(); if (mListener != null) mListener!!.invoke() }

    companion object {

        lateinit var mVibrator: Vibrator
        lateinit var mVibrationsPattern: LongArray
        @JvmField
        var mMediaPlayer: MediaPlayer? = null
    }

    init {
        mVibrator = mContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        mVibrationsPattern = longArrayOf(0, 500, 0)
        mVibrations = true
    }
}
