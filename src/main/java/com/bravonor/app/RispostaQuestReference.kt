package com.bravonor.app

import com.bravonor.app.game.GiocoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and "rispostaQuest(I)V" must match the single Int parameter of rispostaQuest.
 */
internal class RispostaQuestReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, GiocoViewModel::class.java, "rispostaQuest", "rispostaQuest(I)V", 0),
    Function1<Int, Unit> {

    override fun invoke(value: Int) {
        (receiver as GiocoViewModel).rispostaQuest(value)
    }
}
