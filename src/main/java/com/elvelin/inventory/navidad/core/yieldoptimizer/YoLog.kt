package com.elvelin.inventory.navidad.core.yieldoptimizer

import kotlin.time.Duration

/**
 * Returns the duration expressed as a log-friendly string (e.g. `"5s"`),
 * omitting sub-second precision, or `"null"` when there is no duration.
 */
internal fun Duration?.toLogString(): String = this?.let { "${it.inWholeSeconds}s" } ?: "null"
