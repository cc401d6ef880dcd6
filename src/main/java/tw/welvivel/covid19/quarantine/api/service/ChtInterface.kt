/*
 * Declares the Retrofit calls to the IoT platform. Phone verification, registration lookup and
 * account deletion send a fixed token header. Device reads and uploads send the caller's CK key
 * and device id instead. Each method returns a Call that does nothing until it is executed or
 * enqueued.
 */
package tw.welvivel.covid19.quarantine.api.service

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ChtInterface {

    @Headers("Content-Type: application/json", "token: YOUR_CHT_TOKEN")
    @GET("/apis/ncov/v1/token/{phoneNumber}")
    fun askPhoneVerificationToken(@Path("phoneNumber") phoneNumber: String): Call<Void>

    /**
     * The imei query parameter is filled from the uuid argument, here and in deleteAccount.
     */
    @Headers("Content-Type: application/json", "token: YOUR_CHT_TOKEN")
    @GET("/apis/ncov/v1/phone/{phoneNumber}")
    fun checkIfRegistered(@Path("phoneNumber") phoneNumber: String, @Query("imei") uuid: String): Call<ResRegisterPhone>

    @Headers("Content-Type: application/json", "token: YOUR_CHT_TOKEN")
    @DELETE("/apis/ncov/v1/phone/{phoneNumber}")
    fun deleteAccount(@Path("phoneNumber") phoneNumber: String, @Query("imei") uuid: String): Call<Void>

    @Headers("Content-Type: application/json")
    @GET("/iot/v1/device/{deviceId}/sensor/qua_data/rawdata")
    fun getUserType(@Header("CK") chtKey: String, @Path("deviceId") chtId: String): Call<ResUserType>

    /**
     * This call has no fixed token, so the code argument is the only token header sent.
     */
    @Headers("Content-Type: application/json")
    @POST("/apis/ncov/v1/phone")
    fun registerPhone(@Header("token") code: String, @Body body: RegisterPhoneBody): Call<ResRegisterPhone>

    /**
     * uploadGPS and uploadHealthReport share this rawdata path and differ only in body type, whose
     * default id is gps or health_report.
     */
    @Headers("Content-Type: application/json")
    @POST("/iot/v1/device/{deviceId}/rawdata")
    fun uploadGPS(@Header("CK") chtKey: String, @Path("deviceId") chtId: String, @Body body: ArrayList<UploadGPSBody>): Call<Void>

    @Headers("Content-Type: application/json")
    @POST("/iot/v1/device/{deviceId}/rawdata")
    fun uploadHealthReport(@Header("CK") chtKey: String, @Path("deviceId") chtId: String, @Body body: ArrayList<UploadHealthReportBody>): Call<Void>
}
