/*
 * Lists five tone values used to classify an instrument status.
 */
package cn.torrotec.app.data.instrument

enum class InstrumentStatusTone {
    Neutral,
    Blue,
    Green,
    Warning,
    Danger
}
