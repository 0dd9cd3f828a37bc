/*
 * Text view that reads the compat drawable attributes for bottom, left, right and top from its XML
 * and sets them as compound drawables. Only the two constructors that take an AttributeSet call
 * init. A view built from a bare Context therefore gets no drawables this way.
 */
package com.prirelor.digitalschoolbell.custom

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import com.prirelor.digitalschoolbell.R

class DrawableTextView : AppCompatTextView {
    /**
     * The context must not be null; the !! throws on null before the superclass runs.
     */
    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        init(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context!!, attrs, defStyleAttr
    ) {
        init(attrs)
    }

    fun init(attrs: AttributeSet?) {
        // With no attributes there is nothing to read, and no drawables are set.
        if (attrs != null) {
            var left: Drawable? = null
            var right: Drawable? = null
            var bottom: Drawable? = null
            var top: Drawable? = null
            // The indices read below follow this array's order: 0 bottom, 1 left, 2 right, 3 top.
            val array = context.obtainStyledAttributes(
                attrs, intArrayOf(
                    R.attr.drawableBottomCompat,
                    R.attr.drawableLeftCompat,
                    R.attr.drawableRightCompat,
                    R.attr.drawableTopCompat
                )
            )
            // From Lollipop on, the TypedArray resolves drawables directly. Older versions take
            // the resource id, with -1 meaning the attribute is unset, and resolve it through
            // AppCompatResources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                left = array.getDrawable(1)
                right = array.getDrawable(2)
                bottom = array.getDrawable(0)
                top = array.getDrawable(3)
            } else {
                var id: Int
                if (array.getResourceId(1, -1).also { id = it } != -1) left =
                    AppCompatResources.getDrawable(context, id)
                if (array.getResourceId(2, -1).also { id = it } != -1) right =
                    AppCompatResources.getDrawable(context, id)
                if (array.getResourceId(0, -1).also { id = it } != -1) bottom =
                    AppCompatResources.getDrawable(context, id)
                if (array.getResourceId(3, -1).also { id = it } != -1) top =
                    AppCompatResources.getDrawable(context, id)
            }
            // The arguments go left, top, right, bottom, and each drawable is sized to its
            // intrinsic bounds.
            setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom)
            // The TypedArray is returned to the pool and must not be read after this.
            array.recycle()
        }
    }
}
