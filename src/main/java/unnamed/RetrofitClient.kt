/*
 * Builds and caches one Retrofit instance for the REST endpoint on a given host. Its OkHttp client
 * stamps the app's headers on every request and logs traffic with the app token hidden.
 * createRetrofit builds only while the cache is empty, so the host passed on later calls is
 * ignored until clear() resets it. Application interceptors run in the order added, so both
 * loggers see the headers HeaderInterceptor adds. TLS uses CertificateTrustManager together with
 * OkHttp's hostname verifier.
 */
package unnamed

import android.content.Context
import android.os.Handler
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.internal.http.HttpHeaders
import okhttp3.internal.tls.OkHostnameVerifier
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.EOFException
import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

class RetrofitClient {

    companion object RetrofitFactory {
        /**
         * Null until the first createRetrofit call, and again after clear().
         */
        var retrofit : Retrofit? = null

        fun createRetrofit(context: Context, host : String) : Retrofit {
            Logger2.log("Retrofit host: $host")

            if (retrofit == null) {
                val logger = HttpLoggingInterceptor()
                logger.level = HttpLoggingInterceptor.Level.HEADERS
                // The app token is a credential and must not end up in the log
                logger.redactHeader("X-frSIP-App-Token")
                // A second logger set to HEADERS. It writes the request and response lines and
                // headers through Logger2, but not the bodies.
                val logging = LoggingInterceptor()
                logging.setLevel(HttpLoggingInterceptor.Level.HEADERS)
                val httpClient = OkHttpClient.Builder()
                        .addInterceptor(HeaderInterceptor(context))
                        .addInterceptor(logger)
                        .addInterceptor(logging)


                // Each of the three timeouts is 60 seconds.
                httpClient.connectTimeout(60, TimeUnit.SECONDS)
                httpClient.readTimeout(60, TimeUnit.SECONDS)
                httpClient.writeTimeout(60, TimeUnit.SECONDS)

                //region Certificate: the platform's and the ones the user accepted, as on the app's other connections
                val trustAllCerts : Array<TrustManager> = arrayOf(CertificateTrustManager(context, Handler(context.mainLooper)))
                val sslContext = SSLContext.getInstance("SSL")
                sslContext.init(null, trustAllCerts, SecureRandom())
                val sslSocketFactory = sslContext.socketFactory
                // The array has one element, so last() is that CertificateTrustManager. OkHttp's
                // sslSocketFactory needs the X509TrustManager that the factory was built with.
                if (trustAllCerts.last() is X509TrustManager) {
                    val trustManager = trustAllCerts.last() as X509TrustManager
                    httpClient.sslSocketFactory(sslSocketFactory, trustManager)
                    httpClient.hostnameVerifier(OkHostnameVerifier.INSTANCE)
                }
                //endregion
                val client = httpClient.build()

                // The empty final segment gives the path "/RESTful/index.php/". Retrofit rejects a
                // base URL that does not end in "/".
                var httpUrl = HttpUrl.Builder()
                    .scheme("https")
                    .addPathSegment("RESTful")
                    .addPathSegment("index.php")
                    .addPathSegment("")

                // "example.org:8443" becomes host "example.org" and port 8443. A port that is not
                // a number makes toInt throw a NumberFormatException.
                if (host.contains(":")) {
                    httpUrl.host(host.substringBefore(":", host))
                    httpUrl.port(host.substringAfter(":", host).toInt())
                } else {
                    httpUrl.host(host)
                }
                val url = httpUrl.build()


                // Create a new Gson object
                // GsonBuilder: Use a fluent builder to construct a Gson instance
                // create(): Creates a Gson instance based on the current configuration
                val gson: Gson = GsonBuilder().setLenient().create()


                retrofit = Retrofit.Builder()
                        .baseUrl(url)
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .build()

            }

            // Not null at this point, since it was either just built or already cached.
            return retrofit!!

        }

        /**
         * JvmStatic lets Java callers write RetrofitClient.clear() without going through the
         * companion.
         */
        @JvmStatic
        fun clear() {
            retrofit = null
        }
    }

    /**
     * Header values are computed for each request, so a changed token or the current time is
     * always sent. addHeader appends, so a header already on the request is not replaced.
     */
    private class HeaderInterceptor constructor(val context: Context) : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            val newRequest = original.newBuilder()
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("User-Agent", NetworkManager.getUserAgent(context))
                .addHeader("X-frSIP-App-Token", NetworkManager.getInstance(context).getToken())
                .addHeader("X-Client-Timestamp", ((AppUtils.getCurrentTimeMillis() / 1000).toString()))
                .build()

            // Request customization: add request headers

            return chain.proceed(newRequest)
        }
    }

    private class LoggingInterceptor : Interceptor {
        private val UTF8 = Charset.forName("UTF-8")
        /**
         * NONE makes intercept pass requests straight through. createRetrofit raises the level to
         * HEADERS after construction.
         */
        private var level = HttpLoggingInterceptor.Level.NONE

        fun setLevel(level: HttpLoggingInterceptor.Level) {
            this.level = level
        }

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            // Copied once so a setLevel call during the request cannot change the level halfway
            // through.
            val level = this.level

            val request = chain.request()
            if (level == HttpLoggingInterceptor.Level.NONE) {
                return chain.proceed(request)
            }

            val logBody = level == HttpLoggingInterceptor.Level.BODY
            // BODY implies that headers are logged too.
            val logHeaders = logBody || level == HttpLoggingInterceptor.Level.HEADERS

            val requestBody = request.body()
            val hasRequestBody = requestBody != null

            val connection = chain.connection()
            // An application interceptor gets no connection, so the log shows HTTP/1.1 by default.
            val protocol = connection?.protocol() ?: Protocol.HTTP_1_1
            var requestStartMessage = "--> " + request.method() + ' ' + request.url() + ' ' + protocol
            // The body size goes on the start line only when headers are not listed.
            if (!logHeaders && hasRequestBody) {
                requestStartMessage += " (" + requestBody!!.contentLength() + "-byte body)"
            }
            Logger2.log(requestStartMessage)

            if (logHeaders) {
                if (hasRequestBody) {
                    // Request body headers are only present when installed as a network interceptor. Force
                    // them to be included (when available) so there values are known.
                    if (requestBody!!.contentType() != null) {
                        Logger2.log("Content-Type: %s", requestBody.contentType())
                    }
                    if (requestBody.contentLength() != -1L) {
                        Logger2.log("Content-Length: %s", requestBody.contentLength())
                    }
                }

                val headers = request.headers()
                // Content-Type and Content-Length are skipped because they were logged from the
                // body above. The token value is replaced before logging.
                loop@ for (i in 0 until headers.size()) {
                    val name = headers.name(i)
                    // Skip headers from the request body as they are explicitly logged above.
                    if ("Content-Type".equals(name, true) || "Content-Length".equals(name, true)) {
                        continue@loop
                    }
                    // The app token is a credential and must not end up in the log
                    val value = if ("X-frSIP-App-Token".equals(name, true)) "<redacted>" else headers.value(i)
                    Logger2.log("%s : %s", name , value)
                }

                // The body is written out only at BODY level, and never when it has a
                // Content-Encoding.
                if (!logBody || !hasRequestBody) {
                    Logger2.log("--> END %s", request.method())
                } else if (bodyEncoded(request.headers())) {
                    Logger2.log("--> END %s (encoded body omitted)", request.method())
                } else {
                    val buffer = Buffer()
                    requestBody!!.writeTo(buffer)

                    var charset: Charset? = UTF8
                    val contentType = requestBody.contentType()
                    if (contentType != null) {
                        // Falls back to UTF-8 when the content type names no charset.
                        charset = contentType.charset(UTF8)
                    }

                    Logger2.log("")
                    if (isPlaintext(buffer)) {
                        Logger2.log(buffer.readString(charset!!))
                        Logger2.log("--> END %s (%s-byte body)", request.method(), requestBody.contentLength())
                    } else {
                        Logger2.log("--> END %s (binary %s-byte body omitted)", request.method(), requestBody.contentLength())
                    }
                }
            }

            // The timing covers only the rest of the chain, that is, the network call.
            val startNs = System.nanoTime()
            val response: Response
            try {
                response = chain.proceed(request)
            } catch (e: Exception) {
                Logger2.log("<-- HTTP FAILED: $e")
                // The failure is logged, then rethrown unchanged to the caller.
                throw e
            }

            val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)

            val responseBody = response.body()
            val contentLength = responseBody!!.contentLength()
            // A length of -1 means the server sent none, so the body is shown as "unknown-length".
            val bodySize = if (contentLength != -1L) contentLength.toString() + "-byte" else "unknown-length"
            Logger2.log("<-- " + response.code() + ' ' + response.message() + ' ' + response.request().url() + " (" + tookMs + "ms" + (if (!logHeaders) ", $bodySize body" else "") + ")")

            if (logHeaders) {
                val headers = response.headers()
                for (i in 0 until headers.size()) {
                    Logger2.log(headers.name(i) + " : " + headers.value(i))
                }

                if (!logBody || !HttpHeaders.hasBody(response)) {
                    Logger2.log("<-- END HTTP")
                } else if (bodyEncoded(response.headers())) {
                    Logger2.log("<-- END HTTP (encoded body omitted)")
                } else {
                    val source = responseBody!!.source()
                    // The whole body is buffered. The copy is read through clone(), so the caller
                    // still receives the full body.
                    source!!.request(java.lang.Long.MAX_VALUE) // Buffer the entire body.
                    val buffer = source.buffer()

                    var charset: Charset? = UTF8
                    val contentType = responseBody!!.contentType()
                    if (contentType != null) {
                        try {
                            charset = contentType!!.charset(UTF8)
                        } catch (e: UnsupportedCharsetException) {
                            Logger2.log("")
                            Logger2.log("Couldn't decode the response body; charset is likely malformed.")
                            Logger2.log("<-- END HTTP")

                            return response
                        }

                    }

                    if (!isPlaintext(buffer)) {
                        Logger2.log("")
                        Logger2.log("<-- END HTTP (binary " + buffer!!.size + "-byte body omitted)")
                        return response
                    }

                    // An empty body prints no text, only the END line.
                    if (contentLength != 0L) {
                        Logger2.log("")
                        Logger2.log(buffer.clone()!!.readString(charset!!))
                    }

                    Logger2.log("<-- END HTTP (" + buffer.size + "-byte body)")
                }
            }

            return response
        }

        /**
         * Returns true if the body in question probably contains human readable text. Uses a small sample
         * of code points to detect unicode control characters commonly used in binary file signatures.
         */
        internal fun isPlaintext(buffer: Buffer): Boolean {
            try {
                val prefix = Buffer()
                val byteCount = if (buffer!!.size < 64) buffer!!.size else 64
                buffer!!.copyTo(prefix, 0, byteCount)
                for (i in 0..15) {
                    if (prefix.exhausted()) {
                        break
                    }
                    val codePoint = prefix.readUtf8CodePoint()
                    if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                        return false
                    }
                }
                return true
            } catch (e: EOFException) {
                // Thrown when the 64-byte cut ends in the middle of a multi-byte sequence.
                return false // Truncated UTF-8 sequence.
            }

        }

        /**
         * Any Content-Encoding other than identity, such as gzip, counts as encoded.
         */
        private fun bodyEncoded(headers: Headers): Boolean {
            val contentEncoding = headers.get("Content-Encoding")
            return contentEncoding != null && !contentEncoding.equals("identity", true)
        }
    }
}
