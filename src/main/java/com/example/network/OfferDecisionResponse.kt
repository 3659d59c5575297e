/*
 * Result of an offer decision; the app reads nothing from it beyond the envelope.
 */
package com.example.network

class OfferDecisionResponse
