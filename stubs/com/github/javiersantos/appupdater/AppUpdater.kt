// Stand-in for com.github.javiersantos:AppUpdater (not served here): the store's update check.
// The store can't be reached, so its latest version is unknown, and there is no update, unless a
// test's own call sets storeLatestVersion; a newer one than the installed versionName shows the
// update-available text.
package com.github.javiersantos.appupdater

import android.content.Context
import android.widget.Toast

import com.github.javiersantos.appupdater.enums.Display
import com.github.javiersantos.appupdater.enums.UpdateFrom

class AppUpdater(private val context: Context) {

    private var contentOnUpdateAvailable = ""

    /** The result shows as a Toast, whatever the display; the store asked is the one known. */
    fun setDisplay(display: Display) = this

    fun setUpdateFrom(updateFrom: UpdateFrom) = this

    fun setContentOnUpdateAvailable(content: String) = apply { contentOnUpdateAvailable = content }

    /** The real updater shows nothing either when there is no update, unless asked to. */
    fun setContentOnUpdateNotAvailable(content: String) = this

    fun start() {
        val latest = storeLatestVersion ?: return
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        if (isNewer(latest, installed)) {
            Toast.makeText(context, contentOnUpdateAvailable, Toast.LENGTH_LONG).show()
        }
    }

    private fun isNewer(latest: String, installed: String): Boolean {
        val a = latest.split(".").map { it.toIntOrNull() ?: 0 }
        val b = installed.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }

    companion object {
        /** The store's latest version; unknown (null) unless a test sets it. */
        var storeLatestVersion: String? = null
    }
}
