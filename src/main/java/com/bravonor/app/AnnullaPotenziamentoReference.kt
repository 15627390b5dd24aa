package com.bravonor.app

import com.bravonor.app.game.GiocoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and "annullaPotenziamento()V" describe a call with no arguments, so keep both aligned
 * with annullaPotenziamento.
 */
internal class AnnullaPotenziamentoReference(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, GiocoViewModel::class.java, "annullaPotenziamento", "annullaPotenziamento()V", 0),
    Function0<Unit> {

    override fun invoke() {
        (receiver as GiocoViewModel).annullaPotenziamento()
    }
}
