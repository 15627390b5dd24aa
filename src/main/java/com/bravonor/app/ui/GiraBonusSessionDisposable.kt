package com.bravonor.app.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Toglie l'osservatore del ciclo di vita e chiude la sessione di gira.
 */
class GiraBonusSessionDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before the session closes, so no lifecycle event reaches it
        // after the session is closed.
        lifecycle.removeObserver(observer)
        SessioneGira.chiudi(context)
    }
}
