/*
 * Five named pill tones; the enum itself carries no colors or values.
 */
package cn.torrotec.app.core.design

enum class ADPillTone {
    Blue,
    Green,
    Red,
    Orange,
    Neutral
}
