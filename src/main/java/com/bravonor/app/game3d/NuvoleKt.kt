package com.bravonor.app.game3d

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.android.filament.Engine
import com.google.android.filament.Texture
import com.google.android.filament.android.TextureHelper

/**
 * La tessera nuvole da `cielo/nuvole.png` (RGBA8), su tutti i livelli di mip.
 */
internal fun caricaNuvole(ctx: Context, engine: Engine): Texture {
    // decodeStream yields null on undecodable data; that becomes an exception, which Nuvole.crea
    // catches.
    val bmp = ctx.assets.open("cielo/nuvole.png").use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        })
    } ?: throw IllegalStateException("cielo/nuvole.png illeggibile")
    // Full mip chain: floor(log2(max side)) + 1. For 512 px this is 32 - 22 = 10 levels, from 512
    // down to 1.
    val livelli = 32 - Integer.numberOfLeadingZeros(maxOf(bmp.width, bmp.height))
    val tex = Texture.Builder()
        .width(bmp.width).height(bmp.height).levels(livelli)
        .sampler(Texture.Sampler.SAMPLER_2D)
        .format(Texture.InternalFormat.RGBA8)
        .build(engine)
    TextureHelper.setBitmap(engine, tex, 0, bmp)
    // Levels 1 and up are derived from level 0, which the LINEAR_MIPMAP_LINEAR sampler in Nuvole
    // relies on.
    tex.generateMipmaps(engine)
    bmp.recycle() // i dati sono già nella texture
    return tex
}
