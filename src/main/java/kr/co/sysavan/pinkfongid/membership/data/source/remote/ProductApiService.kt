package kr.co.sysavan.pinkfongid.membership.data.source.remote

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The membership pages' content: products with their purchase status for the caller, the header
 * banner and the notices. In pre-live mode the server also lists products not yet released.
 */
internal interface ProductApiService {
    @GET("v1/{market}/{app}/products/ptv")
    suspend fun getPtvProducts(
        @HeaderMap headers: Map<String, String>,
        @Path("market") marketName: String,
        @Path("app") applicationId: String,
        @Query("rg_token") rgToken: String?,
        @Query("pre_live") isPreLive: Boolean,
    ): ProductPageResponse<Product.Ptv>

    @GET("v1/{market}/{app}/products/interactive")
    suspend fun getInteractiveProducts(
        @HeaderMap headers: Map<String, String>,
        @Path("market") marketName: String,
        @Path("app") applicationId: String,
        @Query("rg_token") rgToken: String?,
        @Query("pre_live") isPreLive: Boolean,
    ): ProductPageResponse<Product.Interactive>
}
