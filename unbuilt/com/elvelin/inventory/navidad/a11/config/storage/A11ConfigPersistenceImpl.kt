/*
 * Keeps one InventoryConfig as JSON in the app's private files directory, with an in-memory copy
 * so later loads skip the disk. save stamps the config with the fixed version literal and the
 * current app version name before caching and writing it. load accepts a stored file only when
 * both stamps match, so a file written under another app version gives null. clear drops the copy
 * and deletes the file, and each operation logs its own failures instead of throwing.
 */
package com.elvelin.inventory.navidad.a11.config.storage

import android.content.Context

import com.elvelin.felis.core.info.EnvironmentInfo
import com.elvelin.inventory.navidad.core.json.Json
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.config.InventoryConfig

import java.io.File

import javax.inject.Inject

import okio.buffer
import okio.source

class A11ConfigPersistenceImpl @Inject constructor(
    private val appContext: Context,
    private val environmentInfo: EnvironmentInfo
) : A11ConfigPersistence {
    /**
     * Set by a successful load or by save, and reset to null by clear.
     */
    internal var cached: InventoryConfig? = null

    override fun load(): InventoryConfig? {
        // A cached config is returned without rechecking its versions, while a null cache always
        // falls through to the file.
        if (cached != null) return cached

        val file = defaultFile(appContext)
        if (file.exists()) {

            // Read or parse errors are logged and become null, the same result as a missing file
            // or a version mismatch.
            return runCatching {
                file.inputStream().use { input ->
                    logger().debug("A11ConfigPersistence.load failed: input=$input")
                    // A stored config is only valid for the same SDK and app version.
                    Json.parser.fromJson(InventoryConfig::class.java, input.source().buffer())
                        ?.takeIf { it.navidadVersion == "3.2.0" && it.appVersion == environmentInfo.appVersionName }
                        .apply { this?.let { cached = this } }
                }
            }.onFailure { e ->
                logger().error("A11ConfigPersistence.load failed: ${e.message}", e)
            }.getOrNull()
        }
        return null
    }

    override fun save(config: InventoryConfig) {
        runCatching {
            // The stamps are written into the caller's own instance, so the object passed in is
            // changed too.
            config.navidadVersion = "3.2.0"
            config.appVersion = environmentInfo.appVersionName
            // The cache is set before writing, so load in this process still returns this config
            // even if the write below fails.
            cached = config

            val file = defaultFile(appContext)
            file.parentFile?.mkdirs()
            val json = Json.parser.toJson(InventoryConfig::class.java, config)
            // Replaces any earlier file, with the text encoded as UTF-8.
            file.outputStream().use { it.write(json.toByteArray()) }
        }.onFailure { e ->
            logger().error("A11ConfigPersistence.save failed $config: ${e.message}", e)
        }
    }

    override fun clear() {
        runCatching {

            // The cache is cleared first, so a failing delete still makes the next load read the
            // file again.
            cached = null
            defaultFile(appContext).delete()
        }.onFailure { e ->
            logger().error("A11ConfigPersistence.clear failed: ${e.message}", e)
        }
    }

    private companion object {
        private const val LOCAL_ADS_CONFIGURATION = "a11AdsConfig.json"
        private fun defaultFile(context: Context): File = File(context.filesDir, LOCAL_ADS_CONFIGURATION)
    }
}
