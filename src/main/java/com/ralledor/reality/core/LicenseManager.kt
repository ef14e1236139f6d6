/*
 * Decides whether this device holds a lifetime activation. The stored key must be an RSA signature
 * over a payload that embeds a device ID hashed from the Android ID and build fields.
 * setLicenseKey stores the trimmed key in private shared preferences. isActivated reads the key
 * back and verifies it again on each call, so activation depends on getDeviceId yielding the same
 * ID every time. The public key is parsed once and then cached.
 */
package com.ralledor.reality.core

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object LicenseManager {
    private const val PREFS_NAME = "nova_launcher_prefs"
    private const val KEY_LICENSE = "license_key"

    // RSA public key used to verify activation signatures
    private const val PUBLIC_KEY_BASE64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvJpa3dcQqs6YYgQd66KbKugqtardUDi6DHODNzggpHi1LoOshshImLbbmu8xgbvNuFbZzRhhZ/QG5i7lgnPx5CV4rn6NoYyN4em1wR4wKYXgtZInMDuCj30epL7G0ignaufPqgMeHfrCDCJzgdIEyXdmZPFtpZQh7SY3qvhzN5AZzO9giweleFICqhHWpdKX+l1WCo+Y5LitcM2z1mYqnO4JyPVUreYGGsdA731cfoY/X1PGAJcy9DYvXksUqQhZWBUi3ZRoDm0/PTXxdUQ43LSK79RbLTxDsJmAalCWNGvFxWeVbWBZa78lqs3EW5kQxBPLzMmsjJaDPOioEiFmgQIDAQAB"

    /**
     * Filled lazily by getPublicKey without locking, so simultaneous first calls may each parse
     * the key.
     */
    private var cachedPublicKey: PublicKey? = null

    private fun getPublicKey(): PublicKey {
        if (cachedPublicKey == null) {
            val keyBytes = Base64.decode(PUBLIC_KEY_BASE64, Base64.DEFAULT)
            val keySpec = X509EncodedKeySpec(keyBytes)
            cachedPublicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec)
        }
        return cachedPublicKey!!
    }

    /**
     * Generates a device ID from the Android ID and the phone's board, brand,
     * device, hardware, manufacturer and model, hashed with SHA-256.
     * Falls back to a fixed ID if anything fails.
     */
    fun getDeviceId(context: Context): String {
        return try {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "UNKNOWN_ID"
            val combo = "${androidId}_${Build.BOARD}_${Build.BRAND}_${Build.DEVICE}_${Build.HARDWARE}_${Build.MANUFACTURER}_${Build.MODEL}"
            
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(combo.toByteArray(StandardCharsets.UTF_8))
            val sb = StringBuilder()
            for (b in hashBytes) {
                // Writes two uppercase hex digits per byte, so the 32-byte SHA-256 digest becomes
                // 64 characters.
                sb.append(String.format("%02X", b))
            }
            val hashStr = sb.toString()
            
            // Keeps only the first 12 hex characters; a hash starting 3FA1B2C4D5E6 gives
            // NOVA-3FA1-B2C4-D5E6.
            val segment1 = hashStr.substring(0, 4)
            val segment2 = hashStr.substring(4, 8)
            val segment3 = hashStr.substring(8, 12)
            
            "NOVA-$segment1-$segment2-$segment3"
        } catch (e: Exception) {
            "NOVA-FALLBACK-0001"
        }
    }

    fun isActivated(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing stored key returns false without any signature check.
        val storedKey = prefs.getString(KEY_LICENSE, null) ?: return false
        return verifyActivationKey(context, storedKey)
    }

    fun setLicenseKey(context: Context, key: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_LICENSE, key.trim()).apply()
    }

    fun verifyActivationKey(context: Context, key: String?): Boolean {
        if (key.isNullOrBlank()) return false
        
        // Normalize the key string (remove all whitespace, spaces, carriage returns, and newlines)
        val normalizedKey = key.trim().replace("\\s+".toRegex(), "")

        return try {
            // getDeviceId already returns uppercase text, so this leaves the ID unchanged.
            val deviceId = getDeviceId(context).uppercase()
            // The signature must cover exactly this string, for example
            // NOVA_LAUNCHER:NOVA-3FA1-B2C4-D5E6:LIFETIME; any change to the device ID format
            // invalidates keys issued earlier.
            val payload = "NOVA_LAUNCHER:$deviceId:LIFETIME"
            
            // Try decoding as URL-safe without wrapping or padding first, then fall back to standard/DEFAULT
            val signatureBytes = try {
                Base64.decode(normalizedKey, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            } catch (e: Exception) {
                // Reached only when the URL-safe decode throws; an exception here falls to the
                // outer catch and yields false.
                Base64.decode(normalizedKey, Base64.DEFAULT)
            }
            
            if (signatureBytes == null) return false
            
            val sig = Signature.getInstance("SHA256withRSA")
            sig.initVerify(getPublicKey())
            sig.update(payload.toByteArray(StandardCharsets.UTF_8))
            
            sig.verify(signatureBytes)
        } catch (e: Exception) {
            // Any failure, such as a malformed key, a key-parsing error, or a digest error,
            // reports not activated instead of throwing.
            false
        }
    }
}
