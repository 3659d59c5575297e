/*
 * Carries the outcome of comparing two trips by direction: the P1→D1 and P2→D2 bearings, derived
 * angles and scores, a corridor class and a compatibility verdict.
 */
package com.example

/**
 * Values are stored exactly as given, with no checks that the angles or scores fall in any range.
 */
data class AngularProximityResult(
    val bearingP1toD1: Float,      // Ângulo de P1 para D1
    val bearingP2toD2: Float,      // Ângulo de P2 para D2
    val corridorAngleDiffDeg: Float, // Diferença de orientação dos corredores
    val destinationApertureDeg: Float, // Abertura angular entre os dois destinos no mapa
    val angularCosineSimilarity: Float, // Similaridade cosenoidal angular
    val angularProximityScore: Float, // Score baseado na proximidade angular de destino
    val corridorClassification: AngularCorridorType, // Classificação angular de urbanismo
    val isCompatibleAngularly: Boolean,
    val explanation: String
)
