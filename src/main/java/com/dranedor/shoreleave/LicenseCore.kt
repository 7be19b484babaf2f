/*
 * Checks license keys against an embedded P-256 public key. verify splits a key into its expiry
 * field and base64url signature, rebuilds the signed message from the normalized name, expiry and
 * device string, converts the 64-byte r||s signature to DER with rawToDer and checks it. expired
 * then compares the returned expiry with today's local date. deviceCodeFrom separately turns a
 * seed into an 8-character grouped code. No member keeps state, and publicKey rebuilds the key on
 * every verify call.
 */
package com.dranedor.shoreleave

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.text.Charsets

/**
 * ShoreLeave license verification.
 *
 *   message   = "SL1|" + normName(fullName) + "|" + exp + "|" + deviceCode
 *   signature = ECDSA P-256 / SHA-256, IEEE P1363 raw r||s (64 bytes), base64url-unpadded
 *   license   = exp + "." + base64url(sig)        e.g.  20271231.xxxxxxxx
 *                                              or   LIFETIME.xxxxxxxx
 *
 * Only the public key is embedded; it can only verify signatures.
 */
object LicenseCore {

    /**
     * Affine x and y coordinates of the verifying key, base64url without padding; publicKey reads
     * each one as an unsigned big-endian integer.
     */
    const val PUB_X = "YBrNyJCeAf3VeLXbVFtMAToBhdL96WV4iqFQC2ALb68"
    const val PUB_Y = "TQLwweqsVy9OATmAJSxM_K5UY5DlL8TP66rcusK__-g"

    private const val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ" // 32, no O/0/I/1

    /**
     * Returns the earliest candidate that is positive and not later than [now],
     * or [now] if there is none.
     */
    fun earliestStart(now: Long, candidates: List<Long>): Long =
        candidates.filter { it in 1..now }.minOrNull() ?: now

    /**
     * Uppercases with the root locale, collapses each whitespace run to one space and trims, so "a
     * b " becomes "A B".
     */
    fun normName(s: String): String =
        s.uppercase(Locale.ROOT).replace(Regex("\\s+"), " ").trim()

    fun deviceCodeFrom(seed: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val h = md.digest(("DRANEDOR-SL|$seed").toByteArray(Charsets.UTF_8))
        // 'bits' = top 40 bits of the digest
        var bits = BigInteger(1, h.copyOfRange(0, 5))
        val sb = StringBuilder()
        // Eight 5-bit groups use exactly the 40 bits taken, lowest group first, and each masked
        // index 0..31 falls inside ALPHABET.
        repeat(8) {
            sb.append(ALPHABET[bits.and(BigInteger.valueOf(31)).toInt()])
            bits = bits.shiftRight(5)
        }
        // Reversing puts the highest group first, and the result is split 4+4 as XXXX-XXXX.
        val raw = sb.reverse().toString()
        return raw.substring(0, 4) + "-" + raw.substring(4)
    }

    /**
     * Accepts input with or without '=' padding and surrounding whitespace.
     */
    private fun b64u(s: String): ByteArray =
        Base64.getUrlDecoder().decode(s.trim().trimEnd('='))

    fun publicKey(): PublicKey {
        val p = AlgorithmParameters.getInstance("EC")
        p.init(ECGenParameterSpec("secp256r1"))
        val ecSpec = p.getParameterSpec(ECParameterSpec::class.java)
        val w = ECPoint(BigInteger(1, b64u(PUB_X)), BigInteger(1, b64u(PUB_Y)))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(w, ecSpec))
    }

    /**
     * Encodes an unsigned big-endian value as a DER INTEGER. Leading zero bytes are dropped but
     * one byte is kept, and 0x00 is prepended when the top bit is set, so 00 85 becomes 02 02 00
     * 85.
     */
    private fun encodeInt(bytes: ByteArray): ByteArray {
        var i = 0
        while (i < bytes.size - 1 && bytes[i].toInt() == 0) i++
        var b = bytes.copyOfRange(i, bytes.size)
        if ((b[0].toInt() and 0x80) != 0) b = byteArrayOf(0) + b
        return byteArrayOf(0x02, b.size.toByte()) + b
    }

    /**
     * Each INTEGER is at most 35 bytes, so short-form lengths under 128 always suffice.
     */
    fun rawToDer(raw: ByteArray): ByteArray {
        require(raw.size == 64)
        val content = encodeInt(raw.copyOfRange(0, 32)) + encodeInt(raw.copyOfRange(32, 64))
        return byteArrayOf(0x30, content.size.toByte()) + content
    }

    /** Returns the exp string ("LIFETIME" or YYYYMMDD) if [key] is a valid signature
     *  for [name]+[device], else null. Expiry is checked separately by [expired]. */
    fun verify(name: String, key: String, device: String): String? {
        return try {
            // Removing all whitespace lets keys split across lines still parse.
            val k = key.trim().replace(Regex("\\s+"), "")
            val parts = k.split(".")
            if (parts.size != 2) return null
            val exp = parts[0]
            // The eight digits are not checked as a real calendar date.
            if (!(exp == "LIFETIME" || exp.matches(Regex("^\\d{8}$")))) return null
            val raw = b64u(parts[1])
            if (raw.size != 64) return null
            val message = "SL1|${normName(name)}|$exp|$device".toByteArray(Charsets.UTF_8)
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(publicKey())
            sig.update(message)
            if (sig.verify(rawToDer(raw))) exp else null
        } catch (e: Exception) {
            null
        }
    }

    /** Expiry check. LIFETIME never expires; YYYYMMDD is valid through end of that day. */
    fun expired(exp: String, nowMs: Long): Boolean {
        if (exp == "LIFETIME") return false
        val fmt = SimpleDateFormat("yyyyMMdd", Locale.ROOT).apply { timeZone = TimeZone.getDefault() }
        // Equal-length digit strings compare in date order, so 20271231 is still valid on that day
        // and expired from 20280101.
        return fmt.format(Date(nowMs)) > exp
    }
}
