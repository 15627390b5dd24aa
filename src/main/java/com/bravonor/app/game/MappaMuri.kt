package com.bravonor.app.game

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.bravonor.game.world.NavGrid
import java.nio.ByteBuffer

/**
 * La maschera dei muri ricavata da una [NavGrid]: un pixel ALPHA_8 per cella,
 * opaco (255) dove la cella è bloccata, trasparente altrove. Conserva anche
 * dimensione della cella e origine della griglia.
 */
class MappaMuri private constructor(
    val immagine: ImageBitmap,
    val cell: Int,
    val baseX: Int,
    val baseY: Int,
    val cols: Int,
    val rows: Int,
) {
    companion object {
        /**
         * -1 as a byte is 0xFF, that is alpha 255.
         */
        private const val OPACO = (-1).toByte()

        fun da(nav: NavGrid): MappaMuri {
            // One byte per cell, in row-major order. With 4 columns, cell (1,2) is at index 6.
            val buffer = ByteArray(nav.cols * nav.rows)
            var i = 0
            for (riga in 0 until nav.rows) {
                for (col in 0 until nav.cols) {
                    // cellBlocked takes the row first, then the column.
                    buffer[i++] = if (nav.cellBlocked(riga, col)) OPACO else 0
                }
            }
            val bmp = Bitmap.createBitmap(nav.cols, nav.rows, Bitmap.Config.ALPHA_8)
            bmp.copyPixelsFromBuffer(ByteBuffer.wrap(buffer))
            // The image is sized in cells, not world units.
            return MappaMuri(bmp.asImageBitmap(), nav.cell, nav.baseX, nav.baseY, nav.cols, nav.rows)
        }
    }
}
