// Stand-in for Fabric, which starts crash-reporting kits; no registry serves it. It reports nothing.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    fun with(context: Context, vararg kits: Any): Fabric = this
}
