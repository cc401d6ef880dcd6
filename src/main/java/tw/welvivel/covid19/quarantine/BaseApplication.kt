/*
 * Runs once when the app process starts. It stores itself in a static holder, installs a Logger
 * adapter that pretty-prints with thread info, and passes the application context to
 * FaceEmbedHelper. Code that reads instance must run after onCreate.
 */
package tw.welvivel.covid19.quarantine

import android.app.Application
import android.util.Log
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import tw.welvivel.covid19.quarantine.face.FaceEmbedHelper

class BaseApplication : Application() {
    companion object {
        lateinit var instance: BaseApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        initLogger()
        initFaceEmbedHelper()
    }

    private fun initLogger() {
        val formatStrategy = PrettyFormatStrategy.newBuilder()
            .showThreadInfo(true)
            .tag("welvivel-covid19")
            .build()
        Logger.addLogAdapter(object : AndroidLogAdapter(formatStrategy) {
            // Messages below WARN, such as debug and info, are dropped.
            override fun isLoggable(priority: Int, tag: String?) = priority >= Log.WARN
        })
    }

    private fun initFaceEmbedHelper(){
        FaceEmbedHelper.setContext(this)
    }
}
