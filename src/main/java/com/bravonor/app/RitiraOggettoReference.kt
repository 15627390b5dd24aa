package com.bravonor.app

import com.bravonor.app.game.GiocoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor "ritiraOggetto(I)V" encodes one Int, and arity 1 must match it.
 */
internal class RitiraOggettoReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, GiocoViewModel::class.java, "ritiraOggetto", "ritiraOggetto(I)V", 0),
    Function1<Int, Unit> {

    override fun invoke(value: Int) {
        (receiver as GiocoViewModel).ritiraOggetto(value)
    }
}
