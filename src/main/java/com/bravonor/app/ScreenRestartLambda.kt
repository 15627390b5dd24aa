package com.bravonor.app

import androidx.compose.runtime.Composer
import com.bravonor.app.api.Aspetto
import com.bravonor.app.api.Render3d
import com.bravonor.app.api.Scheda
import com.bravonor.app.game.GiocoViewModel

// Holds the captured arguments and re-invokes the screen composable with the given composer.
class ScreenRestartLambda(
    val flag: Boolean,
    val text1: String,
    val text2: String,
    val text3: String,
    val number1: Int,
    val text4: String,
    val number2: Int,
    val render3d: Render3d,
    val aspetto: Aspetto,
    val scheda: Scheda,
    val action: () -> Unit,
    val viewModel: GiocoViewModel,
    val number3: Int,
    val number4: Int,
    val number5: Int
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // Arguments go in restartScreen's positional order, and several share Int or String types,
        // so a swapped pair still compiles. The composer and changed values pass through
        // unchanged.
        return restartScreen(flag, text1, text2, text3, number1, text4, number2, render3d, aspetto, scheda, action, viewModel, number3, number4, number5, composer, changed)
    }
}
