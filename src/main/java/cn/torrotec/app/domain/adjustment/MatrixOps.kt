/*
 * Dense matrix helpers: inversion by Gauss-Jordan elimination with partial pivoting on an [A | I]
 * augmented copy, and a plain row-by-column product.
 */
package cn.torrotec.app.domain.adjustment

import kotlin.math.abs

internal object MatrixOps {

  fun invert(
    matrix: Array<DoubleArray>,
    epsilon: Double = 1.0e-12,
  ): Array<DoubleArray>? {
    val n = matrix.size
    // Empty or non-square input yields null instead of throwing.
    if (n == 0) return null

    matrix.forEach { row ->
      if (row.size != n) return null
    }

    // The left half copies the input and the right half starts as identity, so the caller's array
    // is not modified.
    val augmented =
      Array(n) { row ->
        DoubleArray(n * 2) { col ->
          when {
            col < n -> matrix[row][col]
            col - n == row -> 1.0
            else -> 0.0
          }
        }
      }

    for (col in 0 until n) {
      var pivotRow = col
      var pivotAbs = abs(augmented[col][col])

      for (candidate in col + 1 until n) {
        val candidateAbs = abs(augmented[candidate][col])
        if (candidateAbs > pivotAbs) {
          pivotAbs = candidateAbs
          pivotRow = candidate
        }
      }

      // A largest remaining magnitude below epsilon means a singular matrix; e.g. [[1,2],[2,4]]
      // leaves 0 in column 1 and returns null.
      if (pivotAbs < epsilon) return null

      if (pivotRow != col) {
        val temp = augmented[col]
        augmented[col] = augmented[pivotRow]
        augmented[pivotRow] = temp
      }

      val pivot = augmented[col][col]
      for (j in 0 until n * 2) {
        augmented[col][j] /= pivot
      }

      for (row in 0 until n) {
        if (row == col) continue
        val factor = augmented[row][col]
        // Near-zero factors are skipped.
        if (abs(factor) < epsilon) continue
        for (j in 0 until n * 2) {
          augmented[row][j] -= factor * augmented[col][j]
        }
      }
    }

    // With the left half reduced to identity, the right half is the inverse.
    return Array(n) { row -> DoubleArray(n) { col -> augmented[row][col + n] } }
  }

  fun multiply(left: Array<DoubleArray>, right: Array<DoubleArray>): Array<DoubleArray> {
    require(left.isNotEmpty() && right.isNotEmpty())
    val commonDimension = left.first().size
    require(commonDimension == right.size)
    // The result has left.size rows and as many columns as right's first row.
    return Array(left.size) { row ->
      DoubleArray(right.first().size) { col ->
        var total = 0.0
        for (common in right.indices) {
          total += left[row][common] * right[common][col]
        }
        total
      }
    }
  }
}
