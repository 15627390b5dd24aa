package com.bravonor.app

import com.bravonor.app.game.GiocoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * "Ljava/lang/String;" is the JVM descriptor for String, and arity 1 matches the one pin
 * parameter.
 */
internal class PinMagazzinoReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, GiocoViewModel::class.java, "pinMagazzino", "pinMagazzino(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {

    override fun invoke(pin: String) {
        (receiver as GiocoViewModel).pinMagazzino(pin)
    }
}
