/*
 * Checks LocalAdjustmentEngine against an independent weighted least-squares solution computed
 * inside the test. A small net with fixed A and B and unknown P and Q is built from true
 * coordinates plus fixed noise. observations() turns direction sets and distance lines into
 * RawObservation rows; planarEquations() and the leveling lambdas turn the same rows into Eq
 * objects; solve() runs Gauss-Newton on those equations, using invert() on the normal matrix. Each
 * test compares the engine's coordinates, unit weight, ellipses, closures and gross-error
 * statistics with values derived from the returned Ls.
 */
package cn.torrotec.app.domain.adjustment

import cn.torrotec.app.domain.model.GrossErrorLevel
import cn.torrotec.app.domain.model.NetworkMethod
import cn.torrotec.app.domain.model.ObservationKind
import cn.torrotec.app.domain.model.RawObservation
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.RawStation
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalAdjustmentEngineTest {
    private val engine = LocalAdjustmentEngine()
    /**
     * Seconds per radian, about 206264.8; it converts radians to seconds, and dividing by it turns
     * the noise seconds back into radians.
     */
    private val rho = 180.0 * 3600.0 / PI

    // True positions (x, y, z); A and B are the fixed points, P and Q are solved for.
    private val truth = mapOf(
        "A" to doubleArrayOf(1000.0, 1000.0, 50.0), "B" to doubleArrayOf(1800.0, 1100.0, 53.0),
        "P" to doubleArrayOf(1300.0, 1600.0, 51.2), "Q" to doubleArrayOf(1850.0, 1700.0, 52.4),
    )
    /**
     * Each station's direction set, where the first target is the zero direction, so the 12 rows
     * give 8 non-zero directions with one noise value each.
     */
    private val sets = listOf("A" to listOf("B", "P", "Q"), "B" to listOf("A", "P", "Q"), "P" to listOf("A", "B", "Q"), "Q" to listOf("B", "P", "A"))
    /**
     * Distances exist only on these station-target rows, each recorded from one end; index 3, P-Q,
     * is where observations() adds the blunder.
     */
    private val lines = listOf("A-P", "B-Q", "P-B", "P-Q", "Q-A")
    private val dirNoise = listOf(1.5, -2.0, 0.8, -1.2, 2.4, -0.6, 1.1, -1.8) // seconds
    private val lineNoise = listOf(0.003, -0.002, 0.004, -0.001, 0.002) // metres

    /**
     * Angle of the line from->to, measured from the +y direction with Δx as the sine part and
     * folded into [0, 2π).
     */
    private fun azimuth(from: DoubleArray, to: DoubleArray) = atan2(to[0] - from[0], to[1] - from[1]).let { if (it < 0) it + 2 * PI else it }
    /**
     * Converts radians to the D.MMSS form the observations use; adding 720° first keeps
     * differences down to -720° positive. For example, 12°34'56″ ≈ 12.58222° gives 12.3456.
     */
    private fun toDms(rad: Double): Double {
        val deg = (rad * 180 / PI + 720) % 360
        val d = floor(deg); val m = floor((deg - d) * 60)
        return d + m / 100 + ((deg - d) * 60 - m) * 60 / 10000
    }
    private fun fromDmsSeconds(v: Double): Double {
        // Converts D.MMSS back to total seconds, for example 12.3456 -> 12*3600 + 34*60 + 56 =
        // 45296. The small offsets keep a value stored just under 12.30 from flooring to 29
        // minutes.
        val d = floor(v + 1e-11); val m = floor((v - d) * 100 + 1e-9)
        return d * 3600 + m * 60 + ((v - d) * 100 - m) * 100
    }

    /** Direction sets with distances (and heights) on [lines], made from [truth] plus fixed noise. */
    private fun observations(withHeights: Boolean = false, blunder: Double = 0.0) = sets.flatMapIndexed { s, (st, targets) ->
        targets.mapIndexed { i, t ->
            val line = lines.indexOf("$st-$t")
            val from = truth.getValue(st); val to = truth.getValue(t)
            // The direction is 0 for the set's first target; otherwise it is the angle from that
            // target plus dirNoise[s*2+i-1], so set s uses entries 2s and 2s+1. Distance and
            // height exist only on rows listed in lines: the height is the true Δz minus that
            // line's noise, and the blunder goes only on P-Q.
            RawObservation(
                st, t,
                direction = if (i == 0) 0.0 else toDms(azimuth(from, to) - azimuth(from, truth.getValue(targets[0])) + dirNoise[s * 2 + i - 1] / rho),
                distance = if (line < 0) null else hypot(to[0] - from[0], to[1] - from[1]) + lineNoise[line] + if (line == 3) blunder else 0.0,
                height = if (line < 0 || !withHeights) null else to[2] - from[2] - lineNoise[line],
            )
        }
    }

    /**
     * A and B get their true coordinates and the given knownType; P and Q get 0 and no
     * coordinates.
     */
    private fun project(observations: List<RawObservation>, knownType: Int) = RawProjectFile(
        stations = listOf(
            RawStation("A", knownType, 1000.0, 1000.0, 50.0), RawStation("B", knownType, 1800.0, 1100.0, 53.0),
            RawStation("P", 0), RawStation("Q", 0),
        ),
        observations = observations,
    )

    /** Independent weighted least squares (Gauss-Newton, numeric derivatives). */
    private class Eq(val observed: Double, val weight: Double, val f: (DoubleArray) -> Double)
    /**
     * Holds the solved parameters, their cofactor matrix, the posterior unit weight and the
     * residual cofactor qvv for each equation.
     */
    private class Ls(val x: DoubleArray, val q: Array<DoubleArray>, val sigma: Double, val qvv: List<Double>)

    /**
     * Runs six fixed Gauss-Newton iterations. Each one builds N = AᵀPA and u = AᵀP(l - f(x)) at
     * the current x, inverts N and adds the step. rows reads x, which is updated in place, so the
     * derivatives always use the latest estimate.
     */
    private fun solve(x0: DoubleArray, eqs: List<Eq>): Ls {
        val x = x0.copyOf(); val n = x.size
        var q = Array(n) { DoubleArray(n) }
        val rows = { eq: Eq -> DoubleArray(n) { j -> val h = x.copyOf().also { it[j] += 1e-6 }; (eq.f(h) - eq.f(x)) / 1e-6 } }
        repeat(6) {
            val nm = Array(n) { DoubleArray(n) }; val u = DoubleArray(n)
            eqs.forEach { eq ->
                val a = rows(eq)
                for (i in 0 until n) { u[i] += a[i] * eq.weight * (eq.observed - eq.f(x)); for (j in 0 until n) nm[i][j] += a[i] * eq.weight * a[j] }
            }
            // The q kept from the last iteration serves as the cofactor matrix of the result.
            q = invert(nm)
            val dx = DoubleArray(n) { i -> (0 until n).sumOf { j -> q[i][j] * u[j] } }
            for (i in 0 until n) x[i] += dx[i]
        }
        // vᵀPv at the final estimate; sigma divides it by the redundancy, which is the number of
        // equations minus the number of unknowns.
        val vtpv = eqs.sumOf { (it.f(x) - it.observed).let { v -> v * v * it.weight } }
        // qvv = 1/p - a Q aᵀ for each equation, the residual cofactor that the standardized
        // residual uses.
        val qvv = eqs.map { eq -> val a = rows(eq); 1 / eq.weight - (0 until n).sumOf { i -> (0 until n).sumOf { j -> a[i] * q[i][j] * a[j] } } }
        return Ls(x, q, sqrt(vtpv / (eqs.size - n)), qvv)
    }

    /**
     * Gauss-Jordan elimination on [M | I] with partial pivoting, so the right half ends up as M⁻¹.
     * A zero pivot divides by zero and yields Infinity or NaN rather than throwing.
     */
    private fun invert(m: Array<DoubleArray>): Array<DoubleArray> {
        val n = m.size
        val a = Array(n) { i -> DoubleArray(2 * n) { j -> if (j < n) m[i][j] else if (j - n == i) 1.0 else 0.0 } }
        for (c in 0 until n) {
            // Picks the row with the largest |value| in column c and swaps it into place.
            val p = (c until n).maxBy { abs(a[it][c]) }; a[c] = a[p].also { a[p] = a[c] }
            val d = a[c][c]; for (j in 0 until 2 * n) a[c][j] /= d
            for (r in 0 until n) if (r != c) { val f = a[r][c]; for (j in 0 until 2 * n) a[r][j] -= f * a[c][j] }
        }
        return Array(n) { i -> DoubleArray(n) { j -> a[i][j + n] } }
    }

    /** The planar model as the engine weighs it: angles in seconds (weight 1), distances with EDM weights halved for lines seen from both ends. */
    private fun planarEquations(obs: List<RawObservation>): List<Eq> {
        // Gives a station's position for parameter vector x: P is x[0..1] and Q is x[2..3], while
        // A and B come from truth, of which only x and y are read.
        val at = { x: DoubleArray, name: String -> when (name) { "P" -> doubleArrayOf(x[0], x[1]); "Q" -> doubleArrayOf(x[2], x[3]); else -> truth.getValue(name) } }
        return obs.flatMap { o ->
            val ref = obs.first { it.station == o.station && it.direction == 0.0 }.target
            // Zero directions give no angle equation, so each set of three directions yields two
            // angles.
            val angle = if (o.direction!! > 0) Eq(fromDmsSeconds(o.direction!!), 1.0) { x ->
                ((azimuth(at(x, o.station), at(x, o.target)) - azimuth(at(x, o.station), at(x, ref)) + 2 * PI) % (2 * PI)) * rho
            } else null
            val d = o.distance
            // σ² = 5² + (5·d_km)² mm², and the weight is 2.5²/σ², scaled by 1e6 into metres and
            // then halved. For A-P, d ≈ 670.82 m gives σ² ≈ 36.25 and a weight of about 86207. The
            // 0.5 applies to every distance here.
            val distance = if (d != null) Eq(d, 0.5 * 2.5 * 2.5 * 1e6 / (25.0 + (5.0 * d / 1000) * (5.0 * d / 1000))) { x ->
                val f = at(x, o.station); val t = at(x, o.target); hypot(t[0] - f[0], t[1] - f[1])
            } else null
            listOfNotNull(angle, distance)
        }
    }

    @Test
    fun levelingNetMatchesIndependentLeastSquares() {
        // A(100) and B(103) fixed; P, Q unknown; weights 1/km.
        val legs = listOf(Triple("A", "P", 1.234 to 1000.0), Triple("P", "Q", 0.800 to 1500.0), Triple("Q", "B", 0.970 to 2000.0), Triple("A", "Q", 2.040 to 2500.0))
        val project = RawProjectFile(
            stations = listOf(RawStation("A", 1, z = 100.0), RawStation("B", 1, z = 103.0), RawStation("P", 0), RawStation("Q", 0)),
            observations = legs.map { (s, t, hd) -> RawObservation(s, t, distance = hd.second, height = hd.first) },
        )
        val z = { x: DoubleArray, n: String -> when (n) { "A" -> 100.0; "B" -> 103.0; "P" -> x[0]; else -> x[1] } }
        // The weight 1000/length is 1 per km, for example 1.0 for A-P and 0.4 for A-Q.
        val ls = solve(doubleArrayOf(101.0, 102.0), legs.map { (s, t, hd) -> Eq(hd.first, 1000.0 / hd.second) { x -> z(x, t) - z(x, s) } })

        val result = engine.compute(project)
        assertEquals(NetworkMethod.Leveling, result.method)
        assertEquals(ls.x[0], result.station("P")!!.z!!, 1e-4)
        assertEquals(ls.x[1], result.station("Q")!!.z!!, 1e-4)
        // The engine reports the leveling unit weight in mm, while the solver works in metres.
        assertEquals(ls.sigma * 1000, result.unitWeight, 1e-6)
        assertEquals(2, result.precision!!.r)
        // Residual of A->P in mm.
        assertEquals((ls.x[0] - 100.0 - 1.234) * 1000, result.heightRecords[0].residual, 0.01)
        // Attached route B-Q-A: (-0.970 - 2.040) - (100 - 103) = -10 mm over 4.5 km, limit 20 mm * sqrt(4.5).
        val route = result.closureRecords.single { it.geometry == "附合水准路线" }
        assertEquals(-10.0, route.hClosure!!, 1e-6)
        assertEquals(20.0 * sqrt(4.5), route.limit, 0.01)
        assertEquals(4, result.grossErrorRecords.count { it.kind == ObservationKind.Height })
    }

    @Test
    fun planarNetMatchesIndependentLeastSquares() {
        val obs = observations()
        // Start values are 1 m away from the true P and Q.
        val ls = solve(doubleArrayOf(1301.0, 1599.0, 1849.0, 1701.0), planarEquations(obs))
        val result = engine.compute(project(obs, knownType = 10))

        assertEquals(NetworkMethod.Planar, result.method)
        assertEquals(ls.x[0], result.station("P")!!.x!!, 1e-4)
        assertEquals(ls.x[1], result.station("P")!!.y!!, 1e-4)
        assertEquals(ls.x[2], result.station("Q")!!.x!!, 1e-4)
        assertEquals(ls.x[3], result.station("Q")!!.y!!, 1e-4)
        assertEquals(ls.sigma, result.unitWeight, 1e-3)
        // 8 angles + 5 distances = 13 equations, minus 4 unknowns.
        assertEquals(9, result.networkSummary.redundancy)
        // Error ellipse of P: mx = sigma * sqrt(Qxx); semi-axes from the eigenvalues of P's 2x2 block.
        val (qxx, qyy, qxy) = Triple(ls.q[0][0], ls.q[1][1], ls.q[0][1])
        val root = sqrt((qxx - qyy) * (qxx - qyy) + 4 * qxy * qxy)
        val ellipse = result.ellipses.single { it.name == "P" }
        assertEquals(ls.sigma * sqrt(qxx), ellipse.mx, 1e-4)
        assertEquals(ls.sigma * sqrt((qxx + qyy + root) / 2), ellipse.e, 1e-4)
        assertEquals(ls.sigma * sqrt((qxx + qyy - root) / 2), ellipse.f, 1e-4)
        // Triangle B-P-A: 180° minus the three observed interior angles.
        val angles = fromDmsSeconds(obs[4].direction!!) + (1296000 - fromDmsSeconds(obs[7].direction!!)) + (1296000 - fromDmsSeconds(obs[1].direction!!))
        val triangle = result.closureRecords.single { it.path.toSet() == setOf("A", "B", "P") }
        assertEquals(648000.0 - angles, triangle.angleClosure!!, 0.01)
        // Gross-error test of distance A-P: w = |v| / (sigma0 * sqrt(qvv)) with sigma0 = max(prior 2.5, posterior).
        val record = result.grossErrorRecords.single { it.kind == ObservationKind.Distance && it.station == "A" && it.target == "P" }
        // obs[0] is A's zero direction to B and has no distance, so it gives no equation; obs[1]
        // gives the angle first, then the distance.
        val apIndex = 1 // the second equation: distance A-P
        // Residual taken as computed minus observed; only its magnitude enters the test.
        val v = hypot(ls.x[0] - 1000.0, ls.x[1] - 1000.0) - obs[1].distance!!
        assertEquals(abs(v) / (maxOf(2.5, ls.sigma) * sqrt(ls.qvv[apIndex])), record.standardizedResidual, 1e-3)
        assertTrue(result.grossErrorRecords.all { it.level == GrossErrorLevel.Normal })
    }

    @Test
    fun mixedNetAdjustsCoordinatesAndHeights() {
        val obs = observations(withHeights = true)
        val planar = solve(doubleArrayOf(1301.0, 1599.0, 1849.0, 1701.0), planarEquations(obs))
        val z = { x: DoubleArray, n: String -> when (n) { "P" -> x[0]; "Q" -> x[1]; else -> truth.getValue(n)[2] } }
        // Every height row lies on a line, so its distance is non-null; the weight is 1 per km, as
        // in the leveling test.
        val heights = solve(doubleArrayOf(51.0, 52.0), obs.filter { it.height != null }.map { o -> Eq(o.height!!, 1000.0 / o.distance!!) { x -> z(x, o.target) - z(x, o.station) } })

        val result = engine.compute(project(obs, knownType = 11))
        assertEquals(NetworkMethod.Mixed, result.method)
        assertEquals(planar.x[2], result.station("Q")!!.x!!, 1e-4)
        assertEquals(planar.x[3], result.station("Q")!!.y!!, 1e-4)
        // Heights are checked against the separate leveling solve, and coordinates against the
        // planar solve.
        assertEquals(heights.x[0], result.station("P")!!.z!!, 1e-4)
        assertEquals(heights.x[1], result.station("Q")!!.z!!, 1e-4)
        assertEquals(heights.sigma * 1000, result.levelingUnitWeight!!, 0.01)
        assertEquals(5, result.heightRecords.size)
        assertEquals(setOf(ObservationKind.Direction, ObservationKind.Distance, ObservationKind.Height), result.grossErrorRecords.map { it.kind }.toSet())
    }

    @Test
    fun directionResidualKeepsItsSignAcrossZero() {
        // Fixed R lies 2″ short of B's zero direction to A (computed 359°59'58″) and is read as 0°00'01″: v = -3″.
        val b = truth.getValue("B")
        val az = azimuth(b, truth.getValue("A")) - 2 / rho
        val base = project(observations(), knownType = 10)
        val result = engine.compute(
            base.copy(
                stations = base.stations + RawStation("R", 10, b[0] + 500 * sin(az), b[1] + 500 * cos(az)),
                observations = base.observations + RawObservation("B", "R", direction = 0.0001),
            )
        )
        assertEquals(-3.0, result.grossErrorRecords.single { it.target == "R" }.residual, 0.01)
    }

    @Test
    fun fixedOnlyNetMeasuresEachDirectionRowFromItsOwnStation() {
        // Nothing to solve, so the plain result is built; row A-P is A's second direction.
        val stations = truth.map { (name, p) -> RawStation(name, 10, p[0], p[1], p[2]) }
        val result = engine.compute(RawProjectFile(stations = stations, observations = observations()))
        // hypot(300, 600) ≈ 670.82 m, the A-P distance measured from A rather than from the
        // station of the previous row.
        assertEquals(hypot(300.0, 600.0), result.pointErrorRecords[1].distance, 1e-6)
    }

    @Test
    fun blunderedDistanceIsFlagged() {
        // 3 cm added to distance P-Q.
        val result = engine.compute(project(observations(blunder = 0.03), knownType = 10))
        val worst = result.grossErrorRecords.maxBy { it.standardizedResidual }
        assertEquals(listOf(ObservationKind.Distance, "P", "Q"), listOf(worst.kind, worst.station, worst.target))
        assertEquals(GrossErrorLevel.Severe, worst.level)
    }
}
