/*
 * Second-order filter section in transposed direct form II, with denominator 1 + a1·z⁻¹ + a2·z⁻².
 * configure() loads the coefficients and clears the state. process() then advances one sample at a
 * time. tailNormBound() uses the current state and the poles of that denominator to bound the
 * summed magnitude of the output still to come if the input stops.
 */
package com.peldenia.music.playback

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sqrt

internal class Biquad {
    private var b0 = 1.0
    private var b1 = 0.0
    private var b2 = 0.0
    private var a1 = 0.0
    private var a2 = 0.0
    private var z1 = 0.0
    private var z2 = 0.0

    /**
     * Expects at least five entries, ordered b0, b1, b2, a1, a2, and null gives a pass-through.
     * The state is cleared so old history does not ring through the new coefficients.
     */
    fun configure(coefficients: DoubleArray?) {
        b0 = coefficients?.get(0) ?: 1.0
        b1 = coefficients?.get(1) ?: 0.0
        b2 = coefficients?.get(2) ?: 0.0
        a1 = coefficients?.get(3) ?: 0.0
        a2 = coefficients?.get(4) ?: 0.0
        z1 = 0.0
        z2 = 0.0
    }

    fun process(input: Double): Double {
        val output = b0 * input + z1
        z1 = b1 * input - a1 * output + z2
        // Transposed direct form II.
        z2 = b2 * input - a2 * output

        // Flush tiny state to zero so silent tails don't decay into denormals.
        if (abs(z1) + abs(z2) < 1e-24) {
            z1 = 0.0
            z2 = 0.0
        }
        return output
    }

    // Bounds the magnitude of the remaining output tail from the current state.
    fun tailNormBound(): Double {
        // With zero input, the tail outputs are z1 and then y1, which seed the closed-form
        // solution below.
        val y1 = -a1 * z1 + z2
        val discriminant = a1 * a1 - 4.0 * a2
        if (discriminant < -1e-15) {
            // Complex-conjugate poles: state norm scaled by the pole radius.
            val radius = sqrt(a2)
            val cosTheta = -a1 / (2.0 * radius)
            val sinTheta = sqrt((1.0 - cosTheta * cosTheta).coerceAtLeast(0.0))
            val quadraticNorm = hypot(
                z1,
                (y1 / radius - cosTheta * z1) / sinTheta,
            )
            // Summing radius^n over the tail gives the 1/(1 − radius) factor.
            return quadraticNorm / (1.0 - radius)
        }
        val sqrtDiscriminant = sqrt(discriminant.coerceAtLeast(0.0))
        val pole1 = 0.5 * (-a1 + sqrtDiscriminant)
        val pole2 = 0.5 * (-a1 - sqrtDiscriminant)
        val poleSpread = pole1 - pole2
        val outputCoefficient1: Double
        val outputCoefficient2: Double
        val secondTermDenominator: Double
        // Near-equal poles are treated as a double pole, giving a tail of (z1 + k·n)·pⁿ. Since Σ
        // n|p|ⁿ = |p|/(1 − |p|)², the second denominator is squared.
        if (abs(poleSpread) < 1e-8) {
            if (abs(pole1) < 1e-12) {
                // Repeated pole at zero: the tail ends after two samples.
                return abs(z1) + abs(y1)
            }
            val closeness = 1.0 - abs(pole1)
            outputCoefficient1 = z1
            outputCoefficient2 = (y1 / pole1 - z1) * pole1
            secondTermDenominator = closeness * closeness
        } else {
            // For distinct real poles, this solves c1 + c2 = z1 and c1·p1 + c2·p2 = y1 for the two
            // geometric terms.
            outputCoefficient1 = (y1 - pole2 * z1) / poleSpread
            outputCoefficient2 = z1 - outputCoefficient1
            secondTermDenominator = 1.0 - abs(pole2)
        }
        // Each term is bounded by its geometric series, |c|/(1 − |p|).
        return abs(outputCoefficient1) / (1.0 - abs(pole1)) +
            abs(outputCoefficient2) / secondTermDenominator
    }
}
