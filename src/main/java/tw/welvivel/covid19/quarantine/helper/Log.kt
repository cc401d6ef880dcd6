/*
 * Wraps android.util.Log behind a compile-time switch; while DEBUG is false, every call here
 * returns without writing anything, so no tag or message reaches the system log.
 */
package tw.welvivel.covid19.quarantine.helper

object Log {

    private const val DEBUG = false

    fun i(tag: String, string: String) {
        if (DEBUG) android.util.Log.i(tag, string)
    }

    fun e(tag: String, string: String) {
        if (DEBUG) android.util.Log.e(tag, string)
    }

    fun d(tag: String, string: String) {
        if (DEBUG) android.util.Log.d(tag, string)
    }

    fun v(tag: String, string: String) {
        if (DEBUG) android.util.Log.v(tag, string)
    }

    fun w(tag: String, string: String) {
        if (DEBUG) android.util.Log.w(tag, string)
    }

}
