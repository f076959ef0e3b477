/*
 * Swipe-to-refresh layout whose progress spinner uses the app's blue for every color. Both the
 * code constructor and the XML inflation constructor apply it.
 */
package id.allatro.android.core

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import id.allatro.android.R

class AllatroSwipeRefreshLayout : SwipeRefreshLayout {

    /**
     * Kotlin runs this initializer after the superclass constructor and before either constructor
     * body. So the color is already resolved when setColorSchemeColors uses it.
     */
    val blueColorID = ContextCompat.getColor(context, R.color.blue)

    constructor(context: Context): super(context) {
        setColorSchemeColors(blueColorID, blueColorID, blueColorID)
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        setColorSchemeColors(blueColorID, blueColorID, blueColorID)
    }

}
