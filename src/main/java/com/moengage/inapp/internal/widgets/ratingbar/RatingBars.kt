/*
 * Android RatingBar subclasses for in-app ratings: a plain star bar whose fill color can be set,
 * and a bar that maps rating values to icons.
 */
package com.moengage.inapp.internal.widgets.ratingbar

import android.content.Context
import android.content.res.ColorStateList
import android.widget.RatingBar
import customrating.RatingIcon
import enums.RatingIconType

open class BaseRatingBar(context: Context) : RatingBar(context)

// The stock star bar.
class MoERatingBar(context: Context) : BaseRatingBar(context) {
    fun setColor(color: Int) {
        // One color is used for every state of the filled part.
        progressTintList = ColorStateList.valueOf(color)
    }
}

// A bar whose ratings stand for icons; the chosen rating's icon carries its click content.
class MoECustomRatingBar(context: Context, val iconType: RatingIconType) : BaseRatingBar(context) {
    var ratingIcons: Map<Int, RatingIcon> = emptyMap()
        private set

    /**
     * Replaces the whole map.
     */
    fun setRatingIcons(icons: Map<Int, RatingIcon>) {
        ratingIcons = icons
    }
}
