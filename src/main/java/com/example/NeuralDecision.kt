/*
 * Holds a decision string with its confidence and reason, and derives from it an accept flag, a
 * RadarDecision value and a whole-number percentage.
 */
package com.example

data class NeuralDecision(
    val decision: String,
    val confidence: Double,
    val reason: String
) {
    // Construtor secundário de conveniência a partir do enum RadarDecision
    constructor(
        enumDecision: RadarDecision,
        reason: String,
        confidence: Double = 0.95
    ) : this(
        decision = enumDecision.getSerializedName(),
        confidence = confidence,
        reason = reason
    )

    /**
     * Any text other than "accept", in any case, counts as not accepting, so decisionEnum maps it
     * to DECLINE.
     */
    val isAccept: Boolean
        get() = decision.equals("accept", ignoreCase = true)

    val decisionEnum: RadarDecision
        get() = if (isAccept) RadarDecision.ACCEPT else RadarDecision.DECLINE

    // Getters no padrão dos campos do RadarDecision
    val name: String
        get() = decision

    /**
     * Truncates, so 0.957 gives 95.
     */
    val confidencePercent: Int
        get() = (confidence * 100.0).toInt()
}
