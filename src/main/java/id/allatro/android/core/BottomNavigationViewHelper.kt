/*
 * Turns off the shifting layout of a bottom navigation bar, for the menu view and for each of its
 * items.
 */
package id.allatro.android.core

import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView

object BottomNavigationViewHelper {

    /**
     * The design library has no public switch for this, so the menu view's private flag is set by
     * reflection. Each item keeps the checked state of its menu item.
     */
    fun disableShiftMode(view: BottomNavigationView) {
        // Assumes the menu view is the bar's first child and every child of it is an item view;
        // any other layout throws a ClassCastException.
        val menuView = view.getChildAt(0) as BottomNavigationMenuView
        // getDeclaredField throws if the field does not exist, and this happens before anything is
        // changed.
        val shiftingMode = BottomNavigationMenuView::class.java.getDeclaredField("mShiftingMode")
        shiftingMode.isAccessible = true
        shiftingMode.setBoolean(menuView, false)
        for (i in 0 until menuView.childCount) {
            val item = menuView.getChildAt(i) as BottomNavigationItemView
            item.setShiftingMode(false)
            item.setChecked(item.itemData.isChecked)
        }
    }
}
