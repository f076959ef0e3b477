/*
 * Wraps the map's view in a frame layout that calls a registered listener on every touch event and
 * then lets the map handle the event as usual. setListener stores the listener until it is
 * replaced. With no listener set, touches go straight through to the map.
 */
package id.allatro.android.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.maps.MapFragment

class TouchEnabledMapFragment : MapFragment() {

    interface OnTouchListener {
        fun onTouch()
    }

    private var listener: OnTouchListener? = null

    fun setListener(listener: OnTouchListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Reports every touch on the map before the map handles it.
        val layout = object : FrameLayout(inflater.context) {
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                // Called once per motion event, so a single drag calls it many times.
                listener?.onTouch()
                return super.dispatchTouchEvent(event)
            }
        }
        // The map's own view is the only child, so the wrapper's dispatchTouchEvent sees every
        // event before the map does.
        layout.addView(super.onCreateView(inflater, container, savedInstanceState))
        return layout
    }
}
