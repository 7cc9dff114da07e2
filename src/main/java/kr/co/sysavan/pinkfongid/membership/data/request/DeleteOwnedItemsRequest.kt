/*
 * Holds the registration token and owner id needed to delete owned items, with one data class per
 * store. The token may be null and can be reassigned after construction.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

sealed class DeleteOwnedItemsRequest : Request {

    abstract val rgToken: String?
    abstract val ownerId: Long

    data class Google(
        override var rgToken: String?,
        override val ownerId: Long
    ) : DeleteOwnedItemsRequest()

    data class Amazon(
        override var rgToken: String?,
        override val ownerId: Long
    ) : DeleteOwnedItemsRequest()
}
