/*
 * Resolves the country and region from a user override in the repository and the user section of
 * remote config. Reads go straight to those sources. Setting the country override also logs an
 * analytics event and requests a config refresh.
 */
package com.elvelin.felis.core.countrymanager

import com.elvelin.felis.base.utils.logger
import com.elvelin.felis.core.analytics.Analytics
import com.elvelin.felis.core.config.Config
import com.elvelin.felis.core.config.domain.RefreshReason
import com.elvelin.felis.core.logger.LogMarker
import javax.inject.Inject

internal class CountryManagerImpl @Inject constructor(
    private val analytics: Analytics,
    private val config: Config,
    private val repository: CountryManagerRepository,
) : CountryManager {

    override suspend fun getCountryCode(): String? {
        // The override wins only when it is non-empty. An override of "" or null falls back to the
        // remote-config code, which may itself be null.
        return getUserCountryCodeOverride().takeIf { !it.isNullOrEmpty() } ?: getRemoteConfigCountryCode()
    }

    override suspend fun getRegionOverride(): String? {
        return repository.getRegionOverride()
    }

    override suspend fun getRemoteConfigCountryCode(): String? {
        return config.getUser()?.countryCode
    }

    override suspend fun getUserChosenCountryCode(): String? {
        return getUserCountryCodeOverride().takeIf { !it.isNullOrEmpty() } ?: getRemoteConfigCountryCode()
    }

    override suspend fun getUserCountryCodeOverride(): String? {
        return repository.getUserCountryCodeOverride()
    }

    override suspend fun isCountryCodeOverrideEnabled(): Boolean {
        // Defaults to true when config has no user or the flag is unset.
        return config.getUser()?.showCountryCodeOverride ?: true
    }

    override suspend fun setRegionOverride(region: String?) {
        logger().info(LogMarker.countryManager, "Set region override: '$region'")
        repository.saveRegionOverride(region)
    }

    override suspend fun setUserCountryCodeOverride(countryCode: String?) {
        logger().info(LogMarker.countryManager, "Set user country code override: '$countryCode'")
        // A null countryCode takes the same path: it is saved, sent in the event, and triggers the
        // refresh.
        repository.saveUserCountryCodeOverride(countryCode)
        analytics.logEventIfActive(CountrySelectEvent(countryCode))
        config.refresh(refreshReason = RefreshReason.CountryChange)
    }
}
