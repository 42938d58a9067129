/*
 * Plain, unserialized holder pairing a file name with raw project JSON text and an optional hash.
 */
package cn.torrotec.app.data.remote

data class CloudProjectUploadSpec(
    val fileName: String,
    val projectJson: String,
    val expectedHash: String = ""
)
