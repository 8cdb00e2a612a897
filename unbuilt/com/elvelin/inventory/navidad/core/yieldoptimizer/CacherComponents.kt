package com.elvelin.inventory.navidad.core.yieldoptimizer

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscovery
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.CacherConfiguration
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever.AdCacheRetriever
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever.SimpleRetriever

/**
 * Resolved configuration and factories for the Cacher, built by CacherConfigurationFactory.
 */
internal data class CacherComponents(
    val configuration: CacherConfiguration,
    val priceDiscovery: PriceDiscovery,
    val adapterFactories: Map<String, () -> AdAdapter>,
    val retriever: AdCacheRetriever = SimpleRetriever()
)
