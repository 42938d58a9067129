/*
 * Declaration order makes compareTo rank Normal below Suspicious below Severe.
 */
package cn.torrotec.app.domain.model

/** 三级诊断：正常 / 可疑 / 高度可疑 */
enum class GrossErrorLevel(val title: String) {
    Normal("正常"),
    Suspicious("可疑"),
    Severe("高度可疑")
}
