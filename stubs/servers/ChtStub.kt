// Stand-in for the CHT IoT platform (ChtInterface), which can't be reached here: sign-up by SMS
// code, device keys, raw data rows and the quarantine record, kept in memory. Listens on
// 127.0.0.1 only.
package stubs.servers

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.io.File
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

class ChtStub {

    class Device(val id: String, val key: String, val phone: String, val imei: String)
    class Row(val id: String, val time: Long, val json: JSONObject)

    private val random = SecureRandom()
    private val codes = ConcurrentHashMap<String, String>()
    private val phones = ConcurrentHashMap<String, Device>()
    private val rows = ConcurrentHashMap<String, MutableList<Row>>()
    private val records = ConcurrentHashMap<String, String>()

    /** The quarantine record of a phone that has none of its own, from stubs/data/qua_data.txt. */
    var defaultRecord: String = File("stubs/data/qua_data.txt").readText().trim()

    val server = MockWebServer().apply { dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = answer(request)
    } }

    /** When down, every connection is closed after its request with no answer, as by a server that can't be reached. */
    @Volatile var down = false

    /** The last code "sent by SMS" to a phone. */
    fun lastCode(phone: String): String? = codes[phone]

    fun device(phone: String): Device? = phones[phone]

    /** Sets the quarantine record (seven comma-separated fields) of a phone. */
    fun setRecord(phone: String, record: String) {
        records[phone] = record
    }

    /** The rows a device uploaded under one id (gps, health_report), oldest first. */
    fun rows(deviceId: String, id: String): List<Row> = rows[deviceId].orEmpty().filter { it.id == id }

    /** Registers a phone with a device, as a right code does. */
    fun register(phone: String, imei: String): Device =
        Device(UUID.randomUUID().toString(), UUID.randomUUID().toString(), phone, imei).also { phones[phone] = it }

    private fun answer(request: RecordedRequest): MockResponse {
        if (down) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        val url = request.requestUrl
        val path = url.pathSegments()
        return when {
            request.method == "GET" && path.take(4) == listOf("apis", "ncov", "v1", "token") -> sendCode(path[4])
            request.method == "POST" && path == listOf("apis", "ncov", "v1", "phone") -> register(request)
            path.take(4) == listOf("apis", "ncov", "v1", "phone") && path.size == 5 -> {
                val device = phones[path[4]]?.takeIf { it.imei == url.queryParameter("imei") }
                when {
                    device == null -> MockResponse().setResponseCode(404)
                    request.method == "DELETE" -> { phones.remove(device.phone); MockResponse() }
                    else -> json(mapOf("id" to device.id, "key" to device.key))
                }
            }
            path.take(3) == listOf("iot", "v1", "device") -> {
                val device = phones.values.firstOrNull { it.id == path[3] }
                when {
                    device == null || request.getHeader("CK") != device.key -> MockResponse().setResponseCode(401)
                    request.method == "POST" && path.getOrNull(4) == "rawdata" -> store(device, request)
                    request.method == "GET" && path.getOrNull(4) == "sensor" -> newest(device, path[5])
                    else -> MockResponse().setResponseCode(404)
                }
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun sendCode(phone: String): MockResponse {
        val code = String.format("%06d", random.nextInt(1_000_000))
        codes[phone] = code
        println("SMS to $phone: your code is $code")
        return MockResponse()
    }

    private fun register(request: RecordedRequest): MockResponse {
        val body = JSON.parseObject(request.body.readUtf8())
        val phone = body.getString("phone")
        if (phone == null || codes[phone] == null || request.getHeader("token") != codes[phone]) {
            return MockResponse().setResponseCode(403)
        }
        codes.remove(phone)
        val device = register(phone, body.getString("imei"))
        return json(mapOf("id" to device.id, "key" to device.key))
    }

    private fun store(device: Device, request: RecordedRequest): MockResponse {
        val time = System.currentTimeMillis()
        val list = rows.getOrPut(device.id) { mutableListOf() }
        JSON.parseArray(request.body.readUtf8()).forEach {
            val row = it as JSONObject
            synchronized(list) { list.add(Row(row.getString("id"), time, row)) }
        }
        return MockResponse()
    }

    private fun newest(device: Device, sensor: String): MockResponse {
        val value = if (sensor == "qua_data") {
            listOf(records[device.phone] ?: defaultRecord)
        } else {
            rows(device.id, sensor).lastOrNull()?.json?.getJSONArray("value") ?: return MockResponse().setResponseCode(404)
        }
        return json(mapOf("id" to sensor, "deviceId" to device.id, "time" to System.currentTimeMillis().toString(), "value" to value))
    }

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(JSON.toJSONString(body))
}
