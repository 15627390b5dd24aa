/*
 * Request body holding one position, serialized under JSON key pietra_pos.
 */
package com.bravonor.app.api

import com.google.gson.annotations.SerializedName

data class RichiestaApriGira(
    @SerializedName("pietra_pos") val pietraPos: Int
)
