/*
 * Supplies ViewPager pages, one per Introduction, each inflated from the `baseView` layout and
 * filled with that entry's title, description and image resources. When `showStartButton` is set,
 * the last page's button is shown and opens the activity's privacy policy. When it is not set, the
 * button's bottom margin is zeroed. Each inflated view is added to the container, removed on
 * destroy, and is also the key object matched by identity in isViewFromObject.
 */
package tw.welvivel.covid19.quarantine.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import tw.welvivel.covid19.quarantine.R

class ViewPagerAdapter(
    private val baseView: Int,
    private val introductions: Array<Introduction>,
    private val introductionActivity: IntroductionActivity,
    private val showStartButton: Boolean
) : PagerAdapter() {
    override fun getCount(): Int {
        return introductions.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val introduction = introductions[position]
        // Inflated with attachToRoot false because the view is added to the container by hand
        // further down.
        val view =
            LayoutInflater.from(introductionActivity).inflate(baseView, container, false) as ViewGroup
        view.findViewById<TextView>(R.id.textTitle).setText(introduction.title)
        view.findViewById<TextView>(R.id.textDescription).setText(introduction.description)
        view.findViewById<ImageView>(R.id.image).setImageResource(introduction.image)
        // `count - 1` is the last index: with three introductions, only position 2 gets the
        // visible start button.
        if (showStartButton && position == count - 1) {
            view.findViewById<Button>(R.id.button).visibility = View.VISIBLE
            view.findViewById<Button>(R.id.button).setOnClickListener { introductionActivity.showPrivacyPolicy() }
        }
        // This applies to every page, including the last, whenever the adapter was built without a
        // start button.
        if (!showStartButton) {
            val layoutParams = view.findViewById<Button>(R.id.button).layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.bottomMargin = 0
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
}
