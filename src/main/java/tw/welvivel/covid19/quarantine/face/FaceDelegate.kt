package tw.welvivel.covid19.quarantine.face

import okhttp3.OkHttpClient

const val faceEndpoint = "https://face-service.example/get_embed"
/**
 * One client shared by the package, so its connection pool and threads are reused.
 */
val client = OkHttpClient()
