/*
 * Builds a fresh DvsApi client on every call, using the base URL from PatApiFactory, the shared
 * HTTP client from PatRuleHelper, and Gson for bodies.
 */
package network

import app.pat.PatApiFactory
import app.pat.PatRuleHelper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object HttpClientProvider {
    fun dvsApi(): DvsApi = Retrofit.Builder().baseUrl(PatApiFactory.baseUrl())
        .client(PatRuleHelper.httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(DvsApi::class.java)
}
