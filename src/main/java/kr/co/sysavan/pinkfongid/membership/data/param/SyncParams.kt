package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.Result

/**
 * The callback receives the owned vSKUs once the market's receipts are registered and the owned
 * items are stored.
 */
class SyncParams(
    val callback: ((result: Result<List<String>>) -> Unit)? = null,
) : Params()
