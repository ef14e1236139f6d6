/*
 * Checks LicenseManager's device id and key rules under Robolectric. The id is derived from
 * ANDROID_ID in a fixed NOVA-XXXX-XXXX-XXXX uppercase hex form and is the same on a second call.
 * Keys that are null, blank, not Base64, or Base64 of random bytes never verify, and storing one
 * never activates the app.
 */
package com.ralledor.reality

import android.content.Context
import android.provider.Settings
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.ralledor.reality.core.LicenseManager
import java.util.Random
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun deviceIdIsStableUppercaseHexInNovaForm() {
        // ANDROID_ID is pinned so that the id is computed from a known value.
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "1234abcd")
        val id = LicenseManager.getDeviceId(ctx)
        assertTrue(id, id.matches(Regex("NOVA-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}")))
        assertEquals(id, LicenseManager.getDeviceId(ctx))
    }

    @Test
    fun keysThatAreBlankMalformedOrWronglySignedAreRefused() {
        // Seed 7 makes the bytes the same on every run. The 256 bytes are used in two Base64
        // encodings, and a 12-byte slice serves as a short key.
        val random = ByteArray(256).also { Random(7).nextBytes(it) }
        val refused = listOf(null, "", "  \n ", "not base64 !!! ***", "@@@@",
            Base64.encodeToString(random, Base64.DEFAULT),
            Base64.encodeToString(random, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING),
            Base64.encodeToString(random.copyOf(12), Base64.NO_WRAP))
        for (key in refused) assertFalse(key.toString(), LicenseManager.verifyActivationKey(ctx, key))

        assertFalse(LicenseManager.isActivated(ctx))
        // Padding a refused key with spaces before storing it still leaves the app unactivated.
        LicenseManager.setLicenseKey(ctx, "  " + refused[5] + "  ")
        assertFalse(LicenseManager.isActivated(ctx))
    }
}
