/*
 * Decoded BIFF string text, paired with the offset just past it.
 */
package cn.torrotec.app.data.file

internal data class DecodedBiffString(
    val value: String,
    val nextOffset: Int,
)
