/*
 * Reports to one listener each time a scroll lands within minDistance pixels of the page's end.
 * The listener and the distance are set together, and a null listener turns reporting off.
 */
package tw.welvivel.covid19.quarantine.helper

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView

/**
 * A WebView that tells its listener when the page is scrolled to within minDistance pixels of its
 * bottom.
 */
class CustomWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    interface OnBottomReachedListener {
        fun onBottomReached(v: View?)
    }

    private var onBottomReachedListener: OnBottomReachedListener? = null
    private var minDistance = 0

    fun setOnBottomReachedListener(listener: OnBottomReachedListener?, minDistance: Int) {
        onBottomReachedListener = listener
        this.minDistance = minDistance
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // The largest scroll offset is contentHeight scaled by density, minus the view height.
        // With 1000, density 2 and height 800 that is 1200, so t 1150 with minDistance 50 fires,
        // and so does every later scroll in that band.
        val bottom = contentHeight * resources.displayMetrics.density - height
        if (bottom - t <= minDistance) {
            onBottomReachedListener?.onBottomReached(this)
        }
    }
}
