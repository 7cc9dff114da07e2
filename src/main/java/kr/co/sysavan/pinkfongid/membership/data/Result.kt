/*
 * Carries either a call's data or the State explaining its failure; Error fits any Result type
 * through Nothing.
 */
package kr.co.sysavan.pinkfongid.membership.data

sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val state: State) : Result<Nothing>()

    companion object {
        fun <T> success(data: T): Result<T> = Success(data)
        fun error(state: State): Result<Nothing> = Error(state)
    }
}
