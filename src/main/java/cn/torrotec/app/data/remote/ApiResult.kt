/*
 * The outcome of an API call: a decoded value, or a failure message that may be empty.
 */
package cn.torrotec.app.data.remote

sealed class ApiResult<out T> {
    data class Success<T>(val value: T) : ApiResult<T>()
    data class Failure(val message: String) : ApiResult<Nothing>()
}
