/*
 * Names the three observation kinds, each carrying only a display title.
 */
package cn.torrotec.app.domain.model

enum class ObservationKind(val title: String) {
    Direction("方向"),
    Distance("边长"),
    Height("高差")
}
