/*
 * Gathers the icons the app draws into one object, so screens refer to names such as ADIcons.home
 * instead of to Material icon classes. Most members are plain aliases of Material icons, assigned
 * when the object is first initialized. The rest are custom glyphs, each built by its own lazy
 * block with ImageVector.Builder on a 24 by 24 viewport at 24dp default size. These are built on
 * first read and cached, since Kotlin's default lazy is synchronized. Custom glyphs use black
 * strokes or fills; a tinting color filter, as Material's Icon applies, recolors the black.
 */
package cn.torrotec.app.core.design

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.automirrored.outlined.Input
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddBox
import androidx.compose.material.icons.outlined.Analytics
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Dataset
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Functions
import androidx.compose.material.icons.outlined.GpsFixed
import androidx.compose.material.icons.outlined.GridOn
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SettingsInputAntenna
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material.icons.outlined.BluetoothDisabled
import androidx.compose.material.icons.outlined.BluetoothSearching
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.Share
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * 项目图标集合。
 *
 * - 内置图标取自 Material Icons 的 Outlined/Filled（含 AutoMirrored）图标，在本文件集中导出并命名。
 * - 自定义图标使用 24dp 视口，黑色描边（1.8/1.9/2dp）或黑色填充，按需懒加载构建。
 */
object ADIcons {

    /**
     * Each alias returns the Material vector itself, so changing the right-hand side changes the
     * glyph for every caller of that name. Names don't always match the source icon: input maps to
     * EditNote, compute to Functions and results to the auto-mirrored Article.
     */
    val home: ImageVector = Icons.Outlined.Home
    val input: ImageVector = Icons.Outlined.EditNote
    val compute: ImageVector = Icons.Outlined.Functions
    val results: ImageVector = Icons.AutoMirrored.Outlined.Article
    val profile: ImageVector = Icons.Outlined.Person

    /**
     * word points at Material's generic Description document glyph, not at a word-processor logo,
     * so it looks like other document icons.
     */
    val pdf: ImageVector = Icons.Outlined.PictureAsPdf
    val word: ImageVector = Icons.Outlined.Description

    /**
     * Most aliases use the Outlined style; check, play and filledClose take the Filled variants,
     * so those three read heavier beside their neighbours.
     */
    val add: ImageVector = Icons.Outlined.Add
    val addBox: ImageVector = Icons.Outlined.AddBox
    val analytics: ImageVector = Icons.Outlined.Analytics
    /**
     * AutoMirrored variants flip horizontally when the layout direction is right-to-left, so
     * arrowBack still points toward the start edge in such locales.
     */
    val arrowBack: ImageVector = Icons.AutoMirrored.Outlined.ArrowBack
    val arrowForward: ImageVector = Icons.AutoMirrored.Outlined.ArrowForward
    val arrowDown: ImageVector = Icons.Outlined.ArrowDownward
    val bluetooth: ImageVector = Icons.Outlined.Bluetooth
    val check: ImageVector = Icons.Filled.Check
    val checkCircle: ImageVector = Icons.Outlined.CheckCircle
    val cloud: ImageVector = Icons.Outlined.Cloud
    val cloudDownload: ImageVector = Icons.Outlined.CloudDownload
    val cloudSync: ImageVector = Icons.Outlined.CloudSync
    val contentPaste: ImageVector = Icons.Outlined.ContentPaste
    val creditCard: ImageVector = Icons.Outlined.CreditCard
    val dataset: ImageVector = Icons.Outlined.Dataset
    val deleteSweep: ImageVector = Icons.Outlined.DeleteSweep
    val download: ImageVector = Icons.Outlined.Download
    val expandLess: ImageVector = Icons.Outlined.ExpandLess
    val expandMore: ImageVector = Icons.Outlined.ExpandMore
    val feedback: ImageVector = Icons.Outlined.Feedback
    val folderOpen: ImageVector = Icons.Outlined.FolderOpen
    val gpsFixed: ImageVector = Icons.Outlined.GpsFixed
    val grid: ImageVector = Icons.Outlined.GridOn
    val info: ImageVector = Icons.Outlined.Info
    val lock: ImageVector = Icons.Outlined.Lock
    val login: ImageVector = Icons.AutoMirrored.Outlined.Login
    val logout: ImageVector = Icons.AutoMirrored.Outlined.Logout
    val mail: ImageVector = Icons.Outlined.Mail
    val personAdd: ImageVector = Icons.Outlined.PersonAdd
    val play: ImageVector = Icons.Filled.PlayArrow
    val radioButton: ImageVector = Icons.Outlined.RadioButtonChecked
    val refresh: ImageVector = Icons.Outlined.Refresh
    val save: ImageVector = Icons.Outlined.SaveAlt
    val search: ImageVector = Icons.Outlined.Search
    val settings: ImageVector = Icons.Outlined.Settings
    val settingsInputAntenna: ImageVector = Icons.Outlined.SettingsInputAntenna
    val stopCircle: ImageVector = Icons.Outlined.StopCircle
    val sync: ImageVector = Icons.Outlined.Sync
    val tune: ImageVector = Icons.Outlined.Tune
    val uploadFile: ImageVector = Icons.Outlined.UploadFile
    val share: ImageVector = Icons.Outlined.Share
    val edit: ImageVector = Icons.Outlined.Edit
    val delete: ImageVector = Icons.Outlined.Delete
    val reset: ImageVector = Icons.Outlined.RestartAlt
    val bleScan: ImageVector = Icons.Outlined.BluetoothSearching
    val bleDisconnect: ImageVector = Icons.Outlined.BluetoothDisabled
    val inputClipboard: ImageVector = Icons.AutoMirrored.Outlined.Input
    val actionImport: ImageVector = Icons.Outlined.FileDownload
    /**
     * Material's filled Close, kept apart from the stroked custom close further down; the two
     * differ in weight and in where their strokes end.
     */
    val filledClose: ImageVector = Icons.Filled.Close

    // 闭合路线：三个实心点及其连线
    val closureRoute: ImageVector by lazy {
        // Builder arguments are the vector name, default width and height, then viewport width and
        // height; path coordinates below lie in that 0 to 24 space.
        ImageVector.Builder("ADClosureRoute", 24.dp, 24.dp, 24f, 24f).apply {
            // Three connecting strokes, each begun with its own moveTo so the segments stay
            // separate and no join forms between them. Ends sit at or near the dot centres, e.g.
            // (7,6) to (16.5,8) runs toward the dot centred at (17,8).
            path(
                fill = SolidColor(Color.Transparent),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            ) {
                moveTo(7f, 6f)
                lineTo(16.5f, 8f)
                moveTo(16.2f, 8.6f)
                lineTo(12f, 16.2f)
                moveTo(11.4f, 16.2f)
                lineTo(7.4f, 6.7f)
            }
            // Declared after the stroke path, so the three filled dots paint over the stroke ends.
            // Each dot is four cubic quarter-arcs of radius 2.3, e.g. centre (7,6) spans 4.7 to
            // 9.3 in x; the 1.3 control offset is about 0.56 of the radius, close to the usual
            // circle-approximation ratio. Centres are (7,6), (17,8) and (12,16).
            path(fill = SolidColor(Color.Black)) {
                moveTo(7f, 3.7f)
                curveTo(8.3f, 3.7f, 9.3f, 4.7f, 9.3f, 6f)
                curveTo(9.3f, 7.3f, 8.3f, 8.3f, 7f, 8.3f)
                curveTo(5.7f, 8.3f, 4.7f, 7.3f, 4.7f, 6f)
                curveTo(4.7f, 4.7f, 5.7f, 3.7f, 7f, 3.7f)
                close()
                moveTo(17f, 5.7f)
                curveTo(18.3f, 5.7f, 19.3f, 6.7f, 19.3f, 8f)
                curveTo(19.3f, 9.3f, 18.3f, 10.3f, 17f, 10.3f)
                curveTo(15.7f, 10.3f, 14.7f, 9.3f, 14.7f, 8f)
                curveTo(14.7f, 6.7f, 15.7f, 5.7f, 17f, 5.7f)
                close()
                moveTo(12f, 13.7f)
                curveTo(13.3f, 13.7f, 14.3f, 14.7f, 14.3f, 16f)
                curveTo(14.3f, 17.3f, 13.3f, 18.3f, 12f, 18.3f)
                curveTo(10.7f, 18.3f, 9.7f, 17.3f, 9.7f, 16f)
                curveTo(9.7f, 14.7f, 10.7f, 13.7f, 12f, 13.7f)
                close()
            }
        }.build()
    }

    /**
     * Crosshair made of one stroke path.
     */
    val scope: ImageVector by lazy {
        ImageVector.Builder("ADScope", 24.dp, 24.dp, 24f, 24f).apply {
            path(
                fill = SolidColor(Color.Transparent),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.9f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            ) {
                // Circle of radius 7.5 centred at (12,12), drawn as four cubic arcs with a 4.1
                // control offset. The four outer ticks run from 2.8 to 6.4 on each axis, so they
                // cross the circle edge at 4.5 and 19.5. A short 4-unit cross marks the centre.
                moveTo(12f, 4.5f)
                curveTo(7.9f, 4.5f, 4.5f, 7.9f, 4.5f, 12f)
                curveTo(4.5f, 16.1f, 7.9f, 19.5f, 12f, 19.5f)
                curveTo(16.1f, 19.5f, 19.5f, 16.1f, 19.5f, 12f)
                curveTo(19.5f, 7.9f, 16.1f, 4.5f, 12f, 4.5f)
                close()
                moveTo(12f, 2.8f)
                lineTo(12f, 6.4f)
                moveTo(12f, 17.6f)
                lineTo(12f, 21.2f)
                moveTo(2.8f, 12f)
                lineTo(6.4f, 12f)
                moveTo(17.6f, 12f)
                lineTo(21.2f, 12f)
                moveTo(10f, 12f)
                lineTo(14f, 12f)
                moveTo(12f, 10f)
                lineTo(12f, 14f)
            }
        }.build()
    }

    /**
     * Stacked sheets in one stroke path.
     */
    val layers: ImageVector by lazy {
        ImageVector.Builder("ADLayers", 24.dp, 24.dp, 24f, 24f).apply {
            path(
                fill = SolidColor(Color.Transparent),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            ) {
                // Top sheet is a closed diamond from x 5.2 to 18.8 with its lower tip at y 11.4.
                // The two open chevrons repeat the diamond's lower half shifted down by 4 (y 12
                // then 16), giving each layer a 3.4-unit rise to its tip at 15.4 and 19.4.
                moveTo(5.2f, 8f)
                lineTo(12f, 4.6f)
                lineTo(18.8f, 8f)
                lineTo(12f, 11.4f)
                close()
                moveTo(5.2f, 12f)
                lineTo(12f, 15.4f)
                lineTo(18.8f, 12f)
                moveTo(5.2f, 16f)
                lineTo(12f, 19.4f)
                lineTo(18.8f, 16f)
            }
        }.build()
    }

    /**
     * Three-by-three grid in one stroke path.
     */
    val tableCells: ImageVector by lazy {
        ImageVector.Builder("ADTableCells", 24.dp, 24.dp, 24f, 24f).apply {
            path(
                fill = SolidColor(Color.Transparent),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            ) {
                // Square frame from 5 to 19 whose corners are rounded by curves starting 1.5 from
                // each corner. Interior lines at 9.7 and 14.3 split the 14-unit side into thirds
                // of about 4.67 (5 + 4.67 ≈ 9.7).
                moveTo(5f, 6.5f)
                curveTo(5f, 5.7f, 5.7f, 5f, 6.5f, 5f)
                lineTo(17.5f, 5f)
                curveTo(18.3f, 5f, 19f, 5.7f, 19f, 6.5f)
                lineTo(19f, 17.5f)
                curveTo(19f, 18.3f, 18.3f, 19f, 17.5f, 19f)
                lineTo(6.5f, 19f)
                curveTo(5.7f, 19f, 5f, 18.3f, 5f, 17.5f)
                close()
                moveTo(5f, 9.7f)
                lineTo(19f, 9.7f)
                moveTo(5f, 14.3f)
                lineTo(19f, 14.3f)
                moveTo(9.7f, 5f)
                lineTo(9.7f, 19f)
                moveTo(14.3f, 5f)
                lineTo(14.3f, 19f)
            }
        }.build()
    }

    // 文档（带折角）
    val textDoc: ImageVector by lazy {
        ImageVector.Builder("ADTextDoc", 24.dp, 24.dp, 24f, 24f).apply {
            path(
                fill = SolidColor(Color.Transparent),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            ) {
                // Outline cuts the top-right corner with a diagonal from (14.5,4.5) to (18,8). The
                // fold stroke starts at y 4.8 and ends at x 17.7, 0.3 short of the outline. The
                // three text lines differ in length (5.5, 6.5, 4.3) so they read as ragged text.
                moveTo(7f, 4.5f)
                lineTo(14.5f, 4.5f)
                lineTo(18f, 8f)
                lineTo(18f, 19.5f)
                lineTo(7f, 19.5f)
                close()
                moveTo(14.5f, 4.8f)
                lineTo(14.5f, 8f)
                lineTo(17.7f, 8f)
                moveTo(9.3f, 11f)
                lineTo(14.8f, 11f)
                moveTo(9.3f, 14f)
                lineTo(15.8f, 14f)
                moveTo(9.3f, 17f)
                lineTo(13.6f, 17f)
            }
        }.build()
    }

    // 对角线
    val lineDiagonal: ImageVector by lazy {
        ImageVector.Builder("ADLineDiagonal", 24.dp, 24.dp, 24f, 24f).apply {
            path(
                fill = SolidColor(Color.Transparent),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            ) {
                // Runs from (5.5,18.5) to (18.5,5.5), symmetric about the centre (12,12), with 5.5
                // units of margin at each end.
                moveTo(5.5f, 18.5f)
                lineTo(18.5f, 5.5f)
            }
        }.build()
    }

    // 虚线圆
    val circleDashed: ImageVector by lazy {
        ImageVector.Builder("ADCircleDashed", 24.dp, 24.dp, 24f, 24f).apply {
            path(
                fill = SolidColor(Color.Transparent),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.9f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            ) {
                // Four unconnected arcs on a circle of radius 7.5 centred at (12,12). The first
                // covers a whole quarter from top to right; the other three start past a quarter's
                // start, e.g. at (18.2,16.2), so each moveTo leaves a gap that gives the dashed
                // look.
                moveTo(12f, 4.5f)
                curveTo(16.1f, 4.5f, 19.5f, 7.9f, 19.5f, 12f)
                moveTo(18.2f, 16.2f)
                curveTo(16.9f, 18.2f, 14.6f, 19.5f, 12f, 19.5f)
                moveTo(7.8f, 18.2f)
                curveTo(5.8f, 16.9f, 4.5f, 14.6f, 4.5f, 12f)
                moveTo(5.8f, 7.8f)
                curveTo(7.1f, 5.8f, 9.4f, 4.5f, 12f, 4.5f)
            }
        }.build()
    }

    // 波形
    val waveform: ImageVector by lazy {
        ImageVector.Builder("ADWaveform", 24.dp, 24.dp, 24f, 24f).apply {
            path(
                fill = SolidColor(Color.Transparent),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            ) {
                // Smaller y is higher on screen: the trace leaves the baseline y 13 at x 6.2,
                // rises to 8, drops to 17, peaks at 6.5, then returns to 13 at 15.7 and runs flat
                // to x 20.5.
                moveTo(3.5f, 13f)
                lineTo(6.2f, 13f)
                lineTo(8f, 8f)
                lineTo(10.5f, 17f)
                lineTo(13.2f, 6.5f)
                lineTo(15.7f, 13f)
                lineTo(20.5f, 13f)
            }
        }.build()
    }

    // 文本格式
    val textFormat: ImageVector by lazy {
        ImageVector.Builder("ADTextFormat", 24.dp, 24.dp, 24f, 24f).apply {
            // A filled capital T traced clockwise as one closed outline: a crossbar from x 5 to 19
            // that is 1.8 tall (y 5.3 to 7.1) and a stem 2 wide (x 11 to 13) ending at y 18.7.
            path(fill = SolidColor(Color.Black)) {
                moveTo(5f, 5.3f)
                lineTo(19f, 5.3f)
                lineTo(19f, 7.1f)
                lineTo(13f, 7.1f)
                lineTo(13f, 18.7f)
                lineTo(11f, 18.7f)
                lineTo(11f, 7.1f)
                lineTo(5f, 7.1f)
                close()
            }
        }.build()
    }

    // 更多（横向三点）
    val ellipsis: ImageVector by lazy {
        ImageVector.Builder("ADEllipsis", 24.dp, 24.dp, 24f, 24f).apply {
            // Three filled dots of radius 1.5 on y 12, centred at x 6.5, 12 and 17.5, so they sit
            // 5.5 apart. Each dot is four cubic arcs with a 0.8 control offset and its own close.
            path(fill = SolidColor(Color.Black)) {
                moveTo(6.5f, 10.5f)
                curveTo(7.3f, 10.5f, 8f, 11.2f, 8f, 12f)
                curveTo(8f, 12.8f, 7.3f, 13.5f, 6.5f, 13.5f)
                curveTo(5.7f, 13.5f, 5f, 12.8f, 5f, 12f)
                curveTo(5f, 11.2f, 5.7f, 10.5f, 6.5f, 10.5f)
                close()
                moveTo(12f, 10.5f)
                curveTo(12.8f, 10.5f, 13.5f, 11.2f, 13.5f, 12f)
                curveTo(13.5f, 12.8f, 12.8f, 13.5f, 12f, 13.5f)
                curveTo(11.2f, 13.5f, 10.5f, 12.8f, 10.5f, 12f)
                curveTo(10.5f, 11.2f, 11.2f, 10.5f, 12f, 10.5f)
                close()
                moveTo(17.5f, 10.5f)
                curveTo(18.3f, 10.5f, 19f, 11.2f, 19f, 12f)
                curveTo(19f, 12.8f, 18.3f, 13.5f, 17.5f, 13.5f)
                curveTo(16.7f, 13.5f, 16f, 12.8f, 16f, 12f)
                curveTo(16f, 11.2f, 16.7f, 10.5f, 17.5f, 10.5f)
                close()
            }
        }.build()
    }

    // 下箭头
    val chevronDown: ImageVector by lazy {
        ImageVector.Builder("ADChevronDown", 24.dp, 24.dp, 24f, 24f).apply {
            path(
                fill = SolidColor(Color.Transparent),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            ) {
                // Apex at (12,14.5); each arm drops 5.5 in x and y, giving a right-angled chevron
                // centred horizontally.
                moveTo(6.5f, 9f)
                lineTo(12f, 14.5f)
                lineTo(17.5f, 9f)
            }
        }.build()
    }

    // 关闭
    val close: ImageVector by lazy {
        // Miter join has no visible effect here: the two diagonals are separate subpaths, so no
        // joins are drawn, and round caps shape the four ends.
        ImageVector.Builder("ADClose", 24.dp, 24.dp, 24f, 24f).apply {
            path(
                fill = SolidColor(Color.Transparent),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Miter
            ) {
                moveTo(7f, 7f)
                lineTo(17f, 17f)
                moveTo(17f, 7f)
                lineTo(7f, 17f)
            }
        }.build()
    }

    val flagFill: ImageVector by lazy {
        ImageVector.Builder("ADFlagFill", 24.dp, 24.dp, 24f, 24f).apply {
            // One closed filled outline holds both pole and flag. The pole spans x 7 to 9 and y
            // 4.5 to 20. The flag runs from y 7.3 to 14.5 out to x about 18.5, with a notch at
            // (16.9,10.9) between two curve-rounded tips, forming a swallowtail.
            path(fill = SolidColor(Color.Black)) {
                moveTo(7f, 4.5f)
                lineTo(7f, 20f)
                lineTo(9f, 20f)
                lineTo(9f, 14.5f)
                lineTo(17.8f, 14.5f)
                curveTo(18.5f, 14.5f, 18.9f, 13.8f, 18.5f, 13.2f)
                lineTo(16.9f, 10.9f)
                lineTo(18.5f, 8.6f)
                curveTo(18.9f, 8f, 18.5f, 7.3f, 17.8f, 7.3f)
                lineTo(9f, 7.3f)
                lineTo(9f, 4.5f)
                close()
            }
        }.build()
    }

    val chart: ImageVector by lazy {
        ImageVector.Builder("ADChart", 24.dp, 24.dp, 24f, 24f).apply {
            path(
                fill = SolidColor(Color.Transparent),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            ) {
                // Baseline from x 5 to 19 at y 19. Three bars at x 7.5, 12 and 16.5 rise from
                // 16.5, leaving a 2.5 gap above the baseline, to heights of 5, 9.5 and 7 units.
                moveTo(5f, 19f)
                lineTo(19f, 19f)
                moveTo(7.5f, 16.5f)
                lineTo(7.5f, 11.5f)
                moveTo(12f, 16.5f)
                lineTo(12f, 7f)
                moveTo(16.5f, 16.5f)
                lineTo(16.5f, 9.5f)
            }
        }.build()
    }

    val trendUp: ImageVector by lazy {
        ImageVector.Builder("ADTrendUp", 24.dp, 24.dp, 24f, 24f).apply {
            path(
                fill = SolidColor(Color.Transparent),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            ) {
                // L-shaped axes: the vertical from y 4.5 down to 19, then the horizontal out to x
                // 20. The trend polyline dips at (10.7,12) before climbing to (18.8,8.2). The last
                // two segments draw an arrowhead whose corner coincides with that end point, 3.6
                // units on each side.
                moveTo(5f, 4.5f)
                lineTo(5f, 19f)
                lineTo(20f, 19f)
                moveTo(7.8f, 15.5f)
                lineTo(10.7f, 12f)
                lineTo(13.4f, 14.2f)
                lineTo(18.8f, 8.2f)
                moveTo(15.2f, 8.2f)
                lineTo(18.8f, 8.2f)
                lineTo(18.8f, 11.8f)
            }
        }.build()
    }

    val warning: ImageVector by lazy {
        ImageVector.Builder("ADWarning", 24.dp, 24.dp, 24f, 24f).apply {
            path(
                fill = SolidColor(Color.Transparent),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            ) {
                // Closed triangle with apex (12,4) and base on y 19 from x 3 to 21. The
                // exclamation stem runs from y 9 to 13.5. The 0.1-long segment at y 16.3 relies on
                // the round cap to show as a dot about as wide as the 1.8 stroke; a butt cap would
                // leave it nearly invisible.
                moveTo(12f, 4f)
                lineTo(21f, 19f)
                lineTo(3f, 19f)
                close()
                moveTo(12f, 9f)
                lineTo(12f, 13.5f)
                moveTo(12f, 16.3f)
                lineTo(12f, 16.4f)
            }
        }.build()
    }
}
