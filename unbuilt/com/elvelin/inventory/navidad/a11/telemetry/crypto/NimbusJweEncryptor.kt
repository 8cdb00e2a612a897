/*
 * Turns telemetry JSON strings into compact JWE strings, using RSA-OAEP-256 key wrapping and
 * A256GCM content encryption. Each encrypt call resolves key material from the provider's
 * configured PEM and key id, or from a bundled key and the "default" id when none is configured.
 * The encrypter and header are reused while the requested values stay the same. A configured key
 * that fails to parse is logged and replaced by the bundled key.
 */
package com.elvelin.inventory.navidad.a11.telemetry.crypto

import com.elvelin.inventory.navidad.a11.telemetry.config.A11TelemetryPublicKeyProvider
import com.elvelin.inventory.navidad.a11.telemetry.logger.internalTelemetry
import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.RSAEncrypter
import com.nimbusds.jose.util.Base64

import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec

import javax.inject.Inject

import timber.log.Timber

class NimbusJweEncryptor @Inject constructor(
    private val keyProvider: A11TelemetryPublicKeyProvider
) : JweEncryptor {

    /**
     * The requested fields serve as the cache key and can differ from the key actually used after
     * a fallback.
     */
    private data class KeyMaterial(
        val requestedPem: String,
        val requestedKid: String,
        val encrypter: RSAEncrypter,
        val header: JWEHeader
    )

    /**
     * Volatile so material published by one thread is seen by others; with no lock, two threads
     * can both build material and the last write wins.
     */
    @Volatile
    private var cached: KeyMaterial? = null

    /**
     * Throws if the PEM does not parse as an RSA key, and the key id goes only into the header.
     */
    private fun buildMaterial(pem: String, kid: String): KeyMaterial {
        val publicKey = parsePublicKey(pem)
        val header = JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM)
            .keyID(kid)
            .build()
        return KeyMaterial(pem, kid, RSAEncrypter(publicKey), header)
    }

    private fun resolveMaterial(): KeyMaterial {
        val configuredPem = keyProvider.configuredPem()
        val pem = configuredPem ?: BUNDLED_PEM
        // A configured key id only applies together with a configured key.
        val kid = keyProvider.configuredKeyId()?.takeIf { configuredPem != null } ?: DEFAULT_KID
        // A hit needs both values to match, so a change to the key id alone still rebuilds the
        // material.
        cached?.takeIf {
            it.requestedPem == pem && it.requestedKid == kid
        }?.let { return it }
        // For example, a malformed configured PEM with id "k1" gives material built from the
        // bundled key with id "default", cached under that malformed PEM and "k1".
        val material = runCatching { buildMaterial(pem, kid) }
            .getOrElse { e ->
                Timber.internalTelemetry.e(e, "Invalid telemetry public key from config; using bundled key")
                // If the bundled key itself fails to parse, the exception leaves encrypt.
                buildMaterial(BUNDLED_PEM, DEFAULT_KID)
            }
        // Cached under the requested values, so a fallback is reused for the same configuration.
        val pinned = material.copy(requestedPem = pem, requestedKid = kid)
        cached = pinned
        return pinned
    }

    override fun encrypt(json: String): String {
        val material = resolveMaterial()
        // A new JWEObject is made for each call, because a JWEObject can be encrypted only once.
        val jwe = JWEObject(material.header, Payload(json))
        jwe.encrypt(material.encrypter)
        return jwe.serialize()
    }

    private companion object {
        const val DEFAULT_KID = "default"

        private const val BUNDLED_PEM = "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtR2oznAcsmGvdHbC2N8+\nWcp8ANOx4ku4XDcv1B3etZFIo0HBOulKMC8jKzuR1Z/K8U87e/uVrHvUI5cWU9AG\ne3EImts5pw59EdsKFkW9DsNxLtG0v07kxxeurvWMRXf5O3zpAwvcTaI2/JVL5vBt\ncXjLm4hIs7v9vMkT+F2GRKkultHIL6SbDRexum1jOevn93TIrPRYgBAzw1yQjMbb\nfCyznaF25i6zhG6f57SaNki6h74Q3e1HrbLkrTiXPL+rCNv6lEKSs/76RV44Vvhl\n6+LS9eGfnzAX/PsnBdbjGpYmHmmWVqjUhWdV5HHUxlj/W4ywXy0Kard9rNIL5p10\npwIDAQAB\n-----END PUBLIC KEY-----"

        /**
         * Removes the PEM armor and all whitespace, then decodes the base64 as an X.509 public
         * key, and throws on bad base64 or a non-RSA key.
         */
        fun parsePublicKey(pem: String): RSAPublicKey {
            val base64 = pem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace("\\s".toRegex(), "")
            val keyBytes = Base64.from(base64).decode()
            val spec = X509EncodedKeySpec(keyBytes)
            return KeyFactory.getInstance("RSA").generatePublic(spec) as RSAPublicKey
        }
    }
}
