/*
 * Pairs a sample asset's file name with its parsed project and its adjustment summary.
 */
package cn.torrotec.app.data.sample

import cn.torrotec.app.domain.adjustment.AdjustmentSummary
import cn.torrotec.app.domain.model.RawProjectFile

data class SampleProjectEntry(
    val fileName: String,
    val project: RawProjectFile,
    val summary: AdjustmentSummary,
)
