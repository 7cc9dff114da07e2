/*
 * Wires the use cases by hand; each call builds new remotes and a new MembershipLocal instead of
 * sharing them. Both services come from Api, so Api.init must run first, and the market choice
 * reads Market.current. provideProductUseCase builds its own MembershipUseCase, which holds remote
 * instances separate from the ones passed beside it.
 */
package kr.co.sysavan.pinkfongid.membership.injection

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.source.local.MembershipLocal
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.GoogleMarketRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.MarketRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.amazon.AmazonMembershipRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.google.GoogleMembershipRemoteImpl
import kr.co.sysavan.pinkfongid.membership.usecase.MembershipUseCase
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCase

/**
 * Builds the use cases over the remotes of the market that Market.init found.
 */
internal object Injector {
    fun provideMembershipUseCase(context: Context): MembershipUseCase =
        MembershipUseCase(provideMarketRemote(), provideMembershipRemote(), MembershipLocal(context))

    fun provideProductUseCase(context: Context): ProductUseCase = ProductUseCase(
        muc = provideMembershipUseCase(context),
        marketRemote = provideMarketRemote(),
        membershipRemote = provideMembershipRemote(),
        productService = Api.productService,
    )

    private fun provideMarketRemote(): MarketRemote = when (Market.current) {
        // Only Google Play has a market remote; any other market, Amazon included, throws
        // NotImplementedError, and so does either provider.
        Market.GOOGLE_PLAY -> GoogleMarketRemoteImpl(Market.INSTANCE)
        else -> throw NotImplementedError()
    }

    private fun provideMembershipRemote(): MembershipRemote = when (Market.current) {
        // Every market but Amazon gets the Google membership remote.
        Market.AMAZON -> AmazonMembershipRemoteImpl(Api.membershipService)
        else -> GoogleMembershipRemoteImpl(Api.membershipService)
    }
}
