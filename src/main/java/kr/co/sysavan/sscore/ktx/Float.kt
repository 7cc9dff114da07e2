package kr.co.sysavan.sscore.ktx

import kotlin.math.abs

infix fun Float.equalsWithinEps(other: Double): Boolean {
    // Widening keeps other at full Double precision.
    val d = toDouble()
    // NaN on either side makes this false.
    return abs(d - other) < 1.4e-40
}

infix fun Double.equalsWithinEps(other: Double): Boolean {
    return abs(this - other) < 1.4e-40
}
