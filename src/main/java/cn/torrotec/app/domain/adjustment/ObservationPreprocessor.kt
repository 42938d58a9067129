package cn.torrotec.app.domain.adjustment

/**
 * Held by LocalAdjustmentEngine; the engine prepares observations itself (disabled records dropped,
 * trig heights derived), so this carries no state or members.
 */
class ObservationPreprocessor
