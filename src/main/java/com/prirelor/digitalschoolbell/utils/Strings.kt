/*
 * Formats a millisecond duration as zero-padded clock text, with and without a milliseconds field.
 * Each field subtracts the whole larger units already counted: 3,725,042 ms gives 1 hour, 62 − 60
 * = 2 minutes, 3725 − 3720 = 5 seconds and 42 ms, so 01:02:05:042. Hours do not wrap at 24.
 */
package com.prirelor.digitalschoolbell.utils

import java.util.concurrent.TimeUnit

fun Long.toHHMMSSmmm(): String =
    String.format(
        "%02d:%02d:%02d:%03d",
        TimeUnit.MILLISECONDS.toHours(this),
        TimeUnit.MILLISECONDS.toMinutes(this) - TimeUnit.HOURS.toMinutes(
            TimeUnit.MILLISECONDS.toHours(this)
        ),
        TimeUnit.MILLISECONDS.toSeconds(this) - TimeUnit.MINUTES.toSeconds(
            TimeUnit.MILLISECONDS.toMinutes(this)
        ),
        this - TimeUnit.SECONDS.toMillis(
            TimeUnit.MILLISECONDS.toSeconds(this)
        )
    )

/**
 * Leftover milliseconds are dropped, so 3,725,999 ms shows 01:02:05.
 */
fun Long.toHHMMSS(): String =
    String.format(
        "%02d:%02d:%02d",
        TimeUnit.MILLISECONDS.toHours(this),
        TimeUnit.MILLISECONDS.toMinutes(this) - TimeUnit.HOURS.toMinutes(
            TimeUnit.MILLISECONDS.toHours(
                this
            )
        ),
        TimeUnit.MILLISECONDS.toSeconds(this) - TimeUnit.MINUTES.toSeconds(
            TimeUnit.MILLISECONDS.toMinutes(
                this
            )
        ),
    )
