/*
 * Animates the progress change on API 24 and newer, where the two-argument setProgress exists;
 * older versions jump straight to the value.
 */
package com.prirelor.digitalschoolbell.utils

import android.os.Build
import android.widget.SeekBar

fun SeekBar.animateProgress(progress: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        setProgress(progress, true)
    } else {
        setProgress(progress)
    }
}
