package com.bravonor.app

import com.bravonor.app.game.GiocoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and "annullaScambio()V" must agree with annullaScambio taking no arguments.
 */
internal class AnnullaScambioReference(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, GiocoViewModel::class.java, "annullaScambio", "annullaScambio()V", 0),
    Function0<Unit> {

    override fun invoke() {
        (receiver as GiocoViewModel).annullaScambio()
    }
}
