package com.bravonor.app

import com.bravonor.app.game.GiocoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AccettaScambioReference(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, GiocoViewModel::class.java, "accettaScambio", "accettaScambio()V", 0),
    Function0<Unit> {

    /**
     * A receiver that is not a GiocoViewModel throws ClassCastException here, only when invoked.
     */
    override fun invoke() {
        (receiver as GiocoViewModel).accettaScambio()
    }
}
