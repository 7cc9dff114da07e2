/*
 * Models a purchasable store item as one of two variants, Google or Amazon, which share a sku,
 * price and type so callers can handle either store the same way. Each variant nests a
 * SubscriptionPeriod enum whose constants are named by period code (P1M, P1Y and so on), and each
 * constant builds a display label through the imported getString helper and a string resource. For
 * some periods the label changes with the language argument: with "ko" a count digit comes before
 * the month or year resource text.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.util.getString

/**
 * Sealed, so the only variants are the Google and Amazon classes nested here, and a when over
 * SkuDetail can list both without an else branch.
 */
sealed class SkuDetail {
    abstract val sku: String
    abstract val price: String
    abstract val type: String

    /**
     *  subscriptionPeriod [*] 개월|년
     *  freeTrialPeriod    무료 사용일
     *  introductoryPrice  첫 주문시 할인 금액 (?)
     *  introductoryPriceAmountMicros 할인 금액 (?)
     *  introductoryPricePeriod
     *  introductoryPriceCycles
     */
    data class Google(
        val description: String = "",
        val freeTrialPeriod: String? = null, // P1M (영문기호제거바람)
        val iconUrl: String? = null,
        val introductoryPrice: String? = null,  // "₩22,000"
        val introductoryPriceAmountMicros: Long = 0,
        val introductoryPriceCycles: Int = 0,
        val introductoryPricePeriod: String? = null, // P1M (영문기호제거바람)
        val originalJson: String = "", // SkuDetails_original
        val originalPrice: String = "",
        val originalPriceAmountMicros: Long = -1,
        override val price: String = "",
        val priceAmountMicros: Long = -1,    // 100만단위     
        val priceCurrencyCode: String = "",  // 로캘 화폐코드
        override val sku: String = "",
        val subscriptionPeriod: String? = null, // Pn(W|M|Y) => 여기서는 키값으로만 사용한다.
        val title: String = "",
        override val type: String = "",
    ) : SkuDetail() {
        /**
         * Each constant's name has the same form as the Pn(W|M|Y) codes kept in
         * subscriptionPeriod, so a code such as "P3M" can match a constant by name.
         */
        enum class SubscriptionPeriod {
            /**
             * 일주일
             */
            P1W {
                // The weekly period gets an empty label and takes no resource.
                override fun getString(context: Context, language: String): String = ""
            },

            /**
             * 한달
             */
            P1M {
                override fun getString(context: Context, language: String): String {
                    return getString(context, R.string.membership_period_month)
                }
            },

            /**
             * 두달
             */
            P2M {
                override fun getString(context: Context, language: String): String {
                    // With "ko" the digit is joined to the month text, giving "2" plus that text;
                    // any other language gets the month text alone.
                    return if (language == "ko") {
                        "2"
                    } else {
                        ""
                    } + getString(context, R.string.membership_period_month)
                }
            },

            /**
             * 세달
             */
            P3M {
                override fun getString(context: Context, language: String): String {
                    // Example: P3M with "ko" gives "3" followed by the month resource; with "en"
                    // it gives only the month resource.
                    return if (language == "ko") {
                        "3"
                    } else {
                        ""
                    } + getString(context, R.string.membership_period_month)
                }
            },

            /**
             * 여섯달
             */
            P6M {
                override fun getString(context: Context, language: String): String {
                    return if (language == "ko") {
                        "6"
                    } else {
                        ""
                    } + getString(context, R.string.membership_period_month)
                }
            },

            /**
             * 1년
             */
            P1Y {
                override fun getString(context: Context, language: String): String {
                    return if (language == "ko") {
                        "1"
                    } else {
                        ""
                    } + getString(context, R.string.membership_period_year)
                }
            },
            /**
             * The semicolon ends the constant list so the abstract member below can be declared.
             */
            ;

            /**
             * Every constant must override this, so a new period cannot be added without a label.
             */
            abstract fun getString(context: Context, language: String): String
        }
    }

    /**
     * Unlike Google, all three fields must be passed, because none has a default.
     */
    data class Amazon(
        override val sku: String,
        override val price: String,
        override val type: String,
    ) : SkuDetail() {

        /**
         * Besides the code-style name, each constant carries a word form of its span in period,
         * such as "1month".
         */
        enum class SubscriptionPeriod(val period: String) {
            P1M("1month") {
                override fun getString(context: Context, language: String): String {
                    return getString(context, R.string.membership_period_month)
                }
            },
            P1Y("1year") {
                override fun getString(context: Context, language: String): String {
                    // "ko" gives "1" plus the year resource; other languages get the year resource
                    // alone.
                    return if (language == "ko") {
                        "1"
                    } else {
                        ""
                    } + getString(context, R.string.membership_period_year)
                }
            }
            ;

            abstract fun getString(context: Context, language: String): String
        }
    }
}
