package tw.welvivel.covid19.quarantine.activity

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import pub.devrel.easypermissions.EasyPermissions

/**
 * The base of every screen: a progress indicator over the screen while a server call runs, and
 * the permission results handed on to EasyPermissions, which calls the screen's
 * PermissionCallbacks and its @AfterPermissionGranted method.
 */
open class BaseActivity : AppCompatActivity() {

    private var progressBar: View? = null

    fun showProgressBar() {
        val content = findViewById<ViewGroup>(android.R.id.content)
        val bar = progressBar ?: FrameLayout(this).apply {
            isClickable = true
            addView(ProgressBar(context), FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }.also { progressBar = it }
        if (bar.parent == null) {
            content.addView(bar, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        bar.visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        progressBar?.visibility = View.GONE
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }
}
