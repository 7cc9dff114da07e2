/*
 * Retrofit declarations for the membership server's owned-items and receipts endpoints, all under
 * v1/{market}/{app}. Owned items can be read by the access token in the headers or by an rg token
 * in the path, and deleted by rg token. Receipts are posted with one body type per market, both
 * overloads sharing one path, and the reply may be null.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

internal interface MembershipApiService {
    /**
     * Identity comes only from headers, such as the Authorization entry Headers.create adds; no rg
     * token is sent.
     */
    @GET("v1/{market}/{app}/owned-items")
    suspend fun getOwnedIAPItems(
        @HeaderMap headers: Map<String, String>,
        @Path("market") marketName: String,
        @Path("app") applicationId: String,
    ): OwnedItemResponse

    /**
     * Sends no headers: the rg token in the path alone selects the group of receipts.
     */
    @GET("v1/{market}/{app}/owned-items/{rg_token}")
    suspend fun getOwnedIAPItemsWithRgToken(
        @Path("market") marketName: String,
        @Path("app") applicationId: String,
        @Path("rg_token") rgToken: String,
    ): OwnedItemResponse

    @DELETE("v1/{market}/{app}/owned-items")
    suspend fun deleteOwnedItems(
        @Path("market") marketName: String,
        @Path("app") applicationId: String,
        @Query("rg_token") rgToken: String?,
    ): DeleteOwnedItemsResponse

    /**
     * One form per market: the body is serialized by its declared type.
     */
    @POST("v1/{market}/{app}/receipts")
    suspend fun registerIAPReceipts(
        @HeaderMap headers: Map<String, String>,
        @Path("market") marketName: String,
        @Path("app") applicationId: String,
        @Body body: IAPReceipts.Google,
    ): RegisterResponse?

    @POST("v1/{market}/{app}/receipts")
    suspend fun registerIAPReceipts(
        @HeaderMap headers: Map<String, String>,
        @Path("market") marketName: String,
        @Path("app") applicationId: String,
        @Body body: IAPReceipts.Amazon,
    ): RegisterResponse?
}
