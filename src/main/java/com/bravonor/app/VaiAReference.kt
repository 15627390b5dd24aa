package com.bravonor.app

import com.bravonor.app.game.GiocoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 and the descriptor "vaiA(FF)V" must both match the two Float parameters.
 */
internal class VaiAReference(receiver: Any?) :
    FunctionReferenceImpl(2, receiver, GiocoViewModel::class.java, "vaiA", "vaiA(FF)V", 0),
    Function2<Float, Float, Unit> {

    override fun invoke(x: Float, y: Float) {
        (receiver as GiocoViewModel).vaiA(x, y)
    }
}
