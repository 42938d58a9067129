/*
 * Carries a feedback message with required content and an optional contact that defaults to null.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackRequest(
    val content: String,
    val contact: String? = null
)
