package com.bravonor.app.ui

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

/**
 * Ripristina l'orientamento che l'Activity aveva prima, se era noto.
 */
class OrientationRestore(
    private val precedente: Int?,
    private val activity: Activity,
) : DisposableEffectResult {
    override fun dispose() {
        // A null value means the earlier orientation was unknown, so the current one is kept.
        precedente?.let { activity.requestedOrientation = it }
    }
}
