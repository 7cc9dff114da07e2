/*
 * Builds both Retrofit services from the host's Config. They share one OkHttp client with the same
 * connect, read and write timeout (Config.timeout seconds) and Gson conversion. Both are rooted at
 * productServer.baseUrl.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote

import java.util.concurrent.TimeUnit
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The membership server's HTTP services, at the address the host's Config gives.
 */
object Api {
    /**
     * lateinit, so reading either service before init throws UninitializedPropertyAccessException.
     */
    internal lateinit var membershipService: MembershipApiService
    internal lateinit var productService: ProductApiService

    /**
     * Calling init again replaces both services with ones for the new address.
     */
    fun init(config: Config) {
        val client = OkHttpClient.Builder()
            .connectTimeout(Config.timeout, TimeUnit.SECONDS)
            .readTimeout(Config.timeout, TimeUnit.SECONDS)
            .writeTimeout(Config.timeout, TimeUnit.SECONDS)
            .build()
        // baseUrl must end in "/" or Retrofit.Builder throws IllegalArgumentException; the
        // relative "v1/..." paths resolve against it.
        val retrofit = Retrofit.Builder()
            .baseUrl(config.productServer.baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        membershipService = retrofit.create(MembershipApiService::class.java)
        productService = retrofit.create(ProductApiService::class.java)
    }
}
