/*
 * Runs a four-page tutorial inside a ViewPager that reports Integer.MAX_VALUE pages, so swiping
 * appears endless. Every raw pager position is reduced modulo pageCount to pick an Item and an
 * indicator dot. When a page is selected by swipe or by button, setupPageIndicator moves the
 * indicator and switches the button label. The label reads "MULAI" on the last item of each cycle
 * and "LANJUT" otherwise. On that last item, nextButtonOnClick finishes the activity; on any other
 * page it advances one page.
 */
package id.allatro.android.activities

import android.content.Context
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import id.allatro.android.R

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_how_to.*

class HowToActivity : AppCompatActivity() {

    // Used as the modulo divisor in every position calculation, so it must be non-zero before the
    // adapter creates any page.
    private var pageCount: Int = 0
    lateinit var items: ArrayList<Item>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_to)

        items = ArrayList()

        items.add(Item("Cari AllaTro Terdekat", "Cari dan temukan lokasi Zap Laundry Box terdekat.", R.mipmap.how_to_image1))
        items.add(Item("Masukkan Laundry Anda", "Masukkan laundry Anda di loker. Harga flat tanpa ditimbang.", R.mipmap.how_to_image2))
        items.add(Item("Cek Status Order", "Gunakan aplikasi ini untuk memantau dan menerima notifikasi order.", R.mipmap.how_to_image3))
        items.add(Item("Pickup Laundry", "Input PIN untuk mengambil laundry bersih. Dijamin selesai dalam 24 jam.", R.mipmap.how_to_image4))

        // Assigned before the adapter is attached because instantiateItem divides by it; a zero
        // here would throw ArithmeticException.
        pageCount = items.size
        pageIndicatorView.setCount(pageCount)
        viewPager.adapter = ImageAdapter()
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                setupPageIndicator(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        // Called by hand because the page change listener does not report the starting page.
        setupPageIndicator(0)
    }

    // Example with 4 items: raw position 6 selects dot 2, and positions 3, 7, 11 and so on show
    // "MULAI".
    private fun setupPageIndicator(position: Int) {
        pageIndicatorView.setSelection(position % pageCount)
        if ((position + 1) % pageCount == 0) {
            nextButton.text = "MULAI"
        } else {
            nextButton.text = "LANJUT"
        }
    }

    // With 4 items, currentItem 3 gives (3+1)%4 == 0 and finishes; currentItem 1 moves to page 2
    // and updates the indicator.
    fun nextButtonOnClick(view: View) {
        if ((viewPager.currentItem + 1) % pageCount == 0) {
            finish()
        } else {
            val nextIndex = viewPager.currentItem + 1
            viewPager.currentItem = nextIndex
            setupPageIndicator(nextIndex)
        }
    }

    // frame holds a drawable resource id; although it is nullable, instantiateItem force-unwraps
    // it.
    inner class Item(val title: String?, val content: String?, val frame: Int?)

    inner class ImageAdapter : PagerAdapter() {
        /**
         * Both tutorial layouts must have a RelativeLayout root, or this cast throws
         * ClassCastException.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object` as RelativeLayout
        }

        // Effectively endless paging; positions wrap around via pageCount
        override fun getCount(): Int {
            return Integer.MAX_VALUE
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Raw position 5 with 4 items shows item 1, the second slide.
            val index = position % pageCount
            var view : View
            // High-density screens get a separate layout variant; every other density uses
            // tutorial_item.
            if (resources.displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
                view = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.tutorial_item_hdpi, container, false)
            } else {
                view = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.tutorial_item, container, false)
            }

            val title = view.findViewById(R.id.title) as TextView
            val content = view.findViewById(R.id.content) as TextView
            val frame = view.findViewById(R.id.frame) as ImageView
            val item = items[index]
            title.text = item.title
            content.text = item.content
            frame.setImageResource(item.frame!!)

            // The added view is also returned as the page key, which isViewFromObject later
            // compares against.
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Removes the same view that instantiateItem returned as the key for this position.
            container.removeView(`object` as RelativeLayout)
        }
    }
}
