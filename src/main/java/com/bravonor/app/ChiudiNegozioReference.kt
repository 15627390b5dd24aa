package com.bravonor.app

import com.bravonor.app.game.GiocoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 matches the descriptor "chiudiNegozio()V", so change both if parameters are added.
 */
internal class ChiudiNegozioReference(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, GiocoViewModel::class.java, "chiudiNegozio", "chiudiNegozio()V", 0),
    Function0<Unit> {

    override fun invoke() {
        (receiver as GiocoViewModel).chiudiNegozio()
    }
}
