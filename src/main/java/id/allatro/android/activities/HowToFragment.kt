/*
 * Shows a four-slide how-to pager that loops without end, with a page indicator that follows the
 * current slide. onCreateView inflates the layout, fills items and attaches ImageAdapter and a
 * selection listener. The adapter builds each page from items, using the Context saved in
 * onAttach, which the fragment lifecycle calls before onCreateView. Both the adapter and the
 * listener fold raw pager positions into 0..3 with modulo PAGE_COUNT, so the slide shown and the
 * highlighted dot always agree.
 */
package id.allatro.android.activities

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.rd.PageIndicatorView

import id.allatro.android.R

import java.util.ArrayList

class HowToFragment : Fragment() {

    /**
     * frame holds a mipmap resource id; it is nullable, but instantiateItem unwraps it with !!, so
     * a null frame throws when that page is built.
     */
    inner class Item(val title: String?, val content: String?, val frame: Int?)

    /**
     * Must match the number of entries added to items, because pages are indexed by position %
     * PAGE_COUNT; a larger value would read past the end of the list.
     */
    val PAGE_COUNT = 4
    lateinit var pageIndicatorView:PageIndicatorView
    lateinit var items:ArrayList<Item>
    lateinit var fragmentContext: Context

    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater!!.inflate(R.layout.fragment_how_to, container, false)
        pageIndicatorView = view.findViewById(R.id.pageIndicatorView) as PageIndicatorView
        pageIndicatorView.count = PAGE_COUNT
        // The list is rebuilt each time the view is created, replacing any earlier one, so the
        // adapter always reads the current view's slides.
        items = ArrayList<Item>()
        items.add(Item("Register / Login", "Register lewat app.\nMember Zap dapat login dengan nomor ponsel terdaftar.", R.mipmap.how_to_image1))
        items.add(Item("Cari Box di dekat Anda", "Cari lokasi Zap Laundry Box terdekat dan cek ketersediaan loker", R.mipmap.how_to_image2) )
        items.add(Item("Kumpulkan dan tukarkan Stamps", "Dapatkan 1 Stamps tiap transaksi Rp. 10.000 untuk ditukar service gratis", R.mipmap.how_to_image3) )
        items.add(Item("Cek Status Order & Notifikasi", "Lihat status order dan dapatkan info kapan Laundry Anda siap pickup", R.mipmap.how_to_image4) )
        val pager = view.findViewById(R.id.pager) as ViewPager
        pager.adapter = ImageAdapter()

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {  }

            override fun onPageSelected(position: Int) {
                // Raw positions keep growing as the user swipes, so they are wrapped; for example,
                // position 9 gives 9 % 4 = 1, the second dot.
                pageIndicatorView.selection = position % PAGE_COUNT
            }
        })

        return view
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The adapter inflates pages with this context; the !! throws if the framework ever passes
        // null.
        fragmentContext = context!!
    }

    inner class ImageAdapter : PagerAdapter() {
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // The page key is the inflated view itself, so identity with the view is enough; the
            // cast assumes tutorial_item's root is a RelativeLayout and throws for any other root
            // type.
            return view == `object` as RelativeLayout
        }
        // Practically endless paging; positions wrap around modulo PAGE_COUNT
        override fun getCount(): Int {
            return Int.MAX_VALUE
        }
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Maps the unbounded position to a slide, for example position 6 gives index 2, the
            // third slide.
            val index = position % PAGE_COUNT
            val layoutInflater = fragmentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = layoutInflater.inflate(R.layout.tutorial_item, container, false)
            val titleTextView = view.findViewById(R.id.title) as TextView
            val contentTextView = view.findViewById(R.id.content) as TextView
            val frameImageView = view.findViewById(R.id.frame) as ImageView

            val item = items[index]

            titleTextView.text = item.title
            contentTextView.text = item.content
            frameImageView.setImageResource(item.frame!!)

            // Under the PagerAdapter contract, the added view is also the returned key, which
            // isViewFromObject compares and destroyItem removes.
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as RelativeLayout)
        }
    }
}
