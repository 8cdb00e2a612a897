/*
 * Open Measurement settings whose defaults require measurement, use the text after the last dash
 * in the OMID version (or all of it if there is no dash) as partner name, and fix the SDK version.
 */
package com.elvelin.inventory.renderer.internal.common.settings

import com.iab.omid.library.aurion11.Omid

data class OMSettings(
    val omRequired: Boolean = true,
    val omPartnerName: String = omidPartnerName,
    val sdkVersionName: String = rendererSdkVersionName,
) {
    private companion object {
        private val omidVersionParts by lazy {
            Omid.getVersion().split("-")
        }

        private val omidPartnerName: String
            get() = omidVersionParts.last()

        private val rendererSdkVersionName: String
            get() = "0.9.5"
    }
}
