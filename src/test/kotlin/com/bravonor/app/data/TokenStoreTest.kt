/*
 * Checks that TokenStore keeps the token pair and the game password across instances built on the
 * same context, and that svuota clears both. The keystore provider is registered before each test.
 */
package com.bravonor.app.data

import androidx.test.core.app.ApplicationProvider
import com.bravonor.stubs.keystore.ProviderAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenStoreTest {
    @Before fun chiavi() = ProviderAndroidKeyStore.registra()

    @Test
    fun conservaESvuotaITokenELaPassword() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        TokenStore(ctx).apply { salva("a1", "r1"); passwordDiGioco = "segreta" }
        // A fresh instance reads the values back, so they were stored and not just held in the
        // first object.
        val riletto = TokenStore(ctx)
        assertTrue(riletto.haSessione())
        assertEquals("a1", riletto.access)
        assertEquals("segreta", riletto.passwordDiGioco)
        riletto.svuota()
        assertFalse(TokenStore(ctx).haSessione())
        assertNull(TokenStore(ctx).passwordDiGioco)
    }
}
