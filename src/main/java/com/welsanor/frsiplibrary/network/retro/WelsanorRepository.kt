/*
 * Turns a suspend Retrofit call into a Result whose success carries the response body and whose
 * error carries an ApiError. A non-2xx response yields an ApiError holding the status code and the
 * error body text, and a 401 also sends a local sign-out broadcast. Timeouts, I/O failures and
 * other throwables all become error Results, while coroutine cancellation is rethrown so callers
 * still stop.
 */
package com.welsanor.frsiplibrary.network.retro

import android.app.Application
import android.content.Intent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.io.IOException
import java.net.SocketTimeoutException
import unnamed.ApiError
import unnamed.ErrorBody
import unnamed.Logger2
import java.net.HttpURLConnection

open class WelsanorRepository(
    private val application: Application
) {
    /**
     * Exceptions from call, other than cancellation, never propagate. Each one becomes an error Result instead.
     */
    suspend fun <T : Any> safeApiCall(call: suspend () -> Response<T>): Result<T> {
        return try {
            val response = call.invoke()
            if (response.isSuccessful) {
                Logger2.debug("onSuccess() = ${response.body()}")
                // The body is passed on as is, even when a successful response has none.
                Result.success(response.body())
            } else {
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Logger2.debug("401. Sending broadcast to automatic sign out.")
                    // The broadcast stays inside the app process, and an error Result is still
                    // returned afterward.
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(application).sendBroadcast(Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"))
                } else {
                    Logger2.debug("onResponse() not successful. Error code = ${response.code()}")
                }

                val apiError = ApiError()
                val errorBody =
                    withContext(Dispatchers.IO) { response.errorBody()?.string().toString() }
                Logger2.debug("onFailure() = $errorBody")

                apiError.setErrorBody(ErrorBody(response.code(), errorBody))
                Result.error(apiError)
            }
        } catch (e: SocketTimeoutException) {
            // This catch comes before the Throwable catch, and SocketTimeoutException is an
            // IOException, so timeouts keep their own message instead of the no-connection text.
            Result.error(ApiError(e.localizedMessage.toString()))
        } catch (e: CancellationException) {
            // Without this rethrow the Throwable catch below would turn cancellation into an
            // ordinary error.
            throw e
        } catch (t: Throwable) {
            // I/O failures are reported as no connection; other failures keep their own message.
            Logger2.debug("onFailure() = $t")
            Result.error(ApiError(if (t is IOException) "No internet connection" else t.localizedMessage ?: t.toString()))
        }
    }
}
