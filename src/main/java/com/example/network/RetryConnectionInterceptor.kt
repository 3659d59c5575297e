/*
 * Retries a request whose connection fails (an IOException before any response) until maxAttempts
 * attempts in all have been made, then rethrows the last failure. An HTTP error status is a
 * response and is returned as it is, never retried.
 */
package com.example.network

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class RetryConnectionInterceptor(private val maxAttempts: Int) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var attempt = 1
        while (true) {
            try {
                return chain.proceed(chain.request())
            } catch (e: IOException) {
                if (attempt >= maxAttempts) throw e
                attempt++
            }
        }
    }
}
