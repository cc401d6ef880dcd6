package tw.welvivel.covid19.quarantine.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import tw.welvivel.covid19.quarantine.api.service.ChtInterface
import tw.welvivel.covid19.quarantine.api.service.YatingInterface

object APIService {

    // BASIC keeps auth headers (token, CK) and response keys out of the log
    private val logging = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC)
    /**
     * Both services share this one client and its connection pool.
     */
    private val client =  OkHttpClient.Builder().addInterceptor(logging).build()

    private fun <T> buildService(service: Class<T>, baseUrl: String): T {
        return Retrofit.Builder().baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create()).client(client).build().create(service)
    }

    /**
     * Paths starting with "/" resolve from the host root, so any path added to these base URLs is
     * ignored. Each address is a setting (a system property) whose default is the live server.
     */
    val cht: ChtInterface = buildService(ChtInterface::class.java, System.getProperty("quarantine.cht.url", "https://iot-platform.example/"))
    val yating: YatingInterface = buildService(YatingInterface::class.java, System.getProperty("quarantine.symptom.url", "https://symptom-api.example"))
}
