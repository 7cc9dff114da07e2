package kr.co.sysavan.sscore.ktx

import kotlin.math.abs

infix fun Float.equalsWithinEps(other: Double): Boolean {
    // Narrowing other compares both at this Float's precision, so 0.1f matches 0.1.
    // NaN on either side makes this false.
    return abs(this - other.toFloat()) < 1.4e-40
}

infix fun Double.equalsWithinEps(other: Double): Boolean {
    return abs(this - other) < 1.4e-40
}
