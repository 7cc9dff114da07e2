package kr.co.sysavan.pinkfongid.membership.data.source.remote

import java.io.IOException
import java.net.SocketTimeoutException
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import retrofit2.HttpException

/**
 * Runs one server call and maps its outcome to a Result: no connection -> NotConnectedToInternet,
 * timeout -> HttpRequestTimeout, 400 / 401 / 5xx -> their Http states.
 */
suspend fun <T> loadRemote(block: suspend () -> T?): Result<T> {
    return try {
        block()?.let { Result.success(it) } ?: Result.error(State.UnknownError)
    } catch (e: HttpException) {
        Result.error(
            when (e.code()) {
                400 -> State.HttpBadRequest
                401 -> State.HttpRequestUnauthorized
                in 500..599 -> State.ServerError
                else -> State.UnknownError
            }
        )
    } catch (e: SocketTimeoutException) {
        Result.error(State.HttpRequestTimeout)
    } catch (e: IOException) {
        Result.error(State.NotConnectedToInternet)
    }
}
