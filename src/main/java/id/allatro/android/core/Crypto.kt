/*
 * Signs text with a fixed HMAC key. The home QR code carries the first eight hex characters of
 * this signature.
 */
package id.allatro.android.core

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Crypto {

    private const val KEY = "allatro-qr-signing-key"

    /**
     * The HMAC-SHA256 of text under KEY, as 64 lowercase hex characters.
     */
    fun payload(text: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(KEY.toByteArray(), "HmacSHA256"))
        // %02x gives two digits per signed byte; for example -1 becomes ff.
        return mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
