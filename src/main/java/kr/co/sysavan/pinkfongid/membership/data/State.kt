/*
 * Failure reasons for Result.Error; isHttpError is true only for the five states loadRemote gives
 * to network and HTTP failures.
 */
package kr.co.sysavan.pinkfongid.membership.data

enum class State(val isHttpError: Boolean = false) {
    Ok,
    InvalidItem,
    UnknownError,
    PurchaseUnavailable,
    GoogleItemNotOwned,
    GoogleBillingUnavailable,
    PurchaseUserCanceled,
    ItemAlreadyPurchased,
    AmazonBillingFailed,
    HttpRequestTimeout(true),
    HttpBadRequest(true),
    HttpRequestUnauthorized(true),
    ServerError(true),
    NotConnectedToInternet(true),
    RetryOver,
}
