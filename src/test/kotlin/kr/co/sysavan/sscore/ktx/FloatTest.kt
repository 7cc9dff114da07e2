/*
 * Checks the infix equalsWithinEps on Float and Double: 0.1f matches 0.1, but 0 does not match
 * 1e-39, and NaN never matches.
 */
package kr.co.sysavan.sscore.ktx

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FloatTest {
    @Test
    fun equalsWithinEps() {
        assertTrue(0.5f equalsWithinEps 0.5)
        assertTrue(0.1f equalsWithinEps 0.1)
        assertTrue(0.5 equalsWithinEps 0.5)
        assertFalse(0f equalsWithinEps 1e-39)
        assertFalse(0.0 equalsWithinEps 1e-39)
        assertFalse(Float.NaN equalsWithinEps Double.NaN)
        assertFalse(Double.NaN equalsWithinEps 0.0)
    }
}
