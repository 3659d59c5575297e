/*
 * Accepts its bound offer when invoked, passing a fixed touch-source label.
 */
package com.example

class TouchAcceptAction(
    private val onAcceptOffer: (RadarOffer, String) -> Unit,
    private val offer: RadarOffer,
) : () -> Unit {
    override fun invoke() {
        onAcceptOffer(offer, "Toque na Tela")
    }
}
