/*
 * Single GET that returns the symptom names as a string array, sending a fixed x-api-key header.
 */
package tw.welvivel.covid19.quarantine.api.service

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers

interface YatingInterface {

    @Headers("x-api-key: YOUR_API_KEY")
    @GET("/symptom")
    fun getSymptomList(): Call<Array<String>>
}
