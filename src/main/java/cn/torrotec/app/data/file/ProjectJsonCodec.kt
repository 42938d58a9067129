/*
 * Converts project files to and from pretty-printed JSON with kotlinx.serialization. Before
 * serializing, encode applies withAdjustmentCoordinates with the optional result, sets the format
 * to "JSON" and merges the parameters with the scheme's standard ones. Decoding ignores unknown
 * keys, and with explicitNulls off, null properties are left out of the output.
 */
package cn.torrotec.app.data.file

import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.mergedWithStandardParameters
import cn.torrotec.app.domain.model.withAdjustmentCoordinates

import kotlinx.serialization.json.Json

object ProjectJsonCodec {
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        prettyPrint = true
        prettyPrintIndent = "  "
    }

    fun encode(
        project: RawProjectFile,
        scheme: AdjustmentScheme,
        result: AdjustmentResult? = null,
    ): String {
        val export = project.withAdjustmentCoordinates(result).copy(
            format = "JSON",
            para = project.para.mergedWithStandardParameters(scheme),
        )
        return json.encodeToString(RawProjectFile.serializer(), export)
    }

    fun decode(text: String): RawProjectFile =
        json.decodeFromString(RawProjectFile.serializer(), text)
}
