package com.elvelin.felis.core.config.mapping

import com.elvelin.felis.base.utils.logger
import com.elvelin.felis.core.config.domain.DeviceInfo
import com.elvelin.felis.core.config.domain.DisabledNotifications
import com.elvelin.felis.core.config.domain.DisplayObstructions
import com.elvelin.felis.core.config.domain.ObstructionArea
import com.elvelin.felis.core.config.dto.DeviceInfoData
import com.elvelin.felis.core.config.dto.DisplayObstructionData
import com.elvelin.felis.core.logger.LogMarker

/**
 * Matching is exact and case-sensitive, so a null receiver, a null field or "all" in lower case
 * resolves to None.
 */
private fun DeviceInfoData?.mapDisabledNotifications(): DisabledNotifications {
    return when (this?.disableNotifications) {
        "ALL" -> DisabledNotifications.All
        "LOCAL" -> DisabledNotifications.Local
        "REMOTE" -> DisabledNotifications.Remote
        "NONE" -> DisabledNotifications.None
        else -> DisabledNotifications.None
    }
}

private fun DeviceInfoData?.mapDisplayObstructions(): DisplayObstructions? {
    val obstructionsInfo = this?.displayObstructionsInfo ?: return null

    if (obstructionsInfo.orientation != SUPPORTED_DISPLAY_OBSTRUCTIONS_ORIENTATION) {
        logger().error(
            LogMarker.remoteConfig,
            "Unsupported display obstructions orientation: '${obstructionsInfo.orientation}'"
        )
        return null
    }

    val obstructions = obstructionsInfo.obstructions.toDomainModel()
    // If every rectangle is malformed, the result is null rather than an empty
    // DisplayObstructions.
    return if (obstructions.isNotEmpty()) {
        DisplayObstructions(obstructions, obstructionsInfo.overrideApi)
    } else {
        null
    }
}

internal fun DeviceInfoData?.toDomainModel(): DeviceInfo? {
    // A null receiver makes both safe calls null, so it returns here and this is non-null below.
    // One present field is enough to build a DeviceInfo.
    if (this?.disableNotifications == null && this?.displayObstructionsInfo == null) {
        return null
    }

    return DeviceInfo(
        displayObstructions = this.mapDisplayObstructions(),
        disableNotifications = this.mapDisabledNotifications(),
    )
}

private const val SUPPORTED_DISPLAY_OBSTRUCTIONS_ORIENTATION = "PORTRAIT"

private fun List<DisplayObstructionData>.toDomainModel() : List<ObstructionArea> {
    return mapNotNull { displayObstructionData ->
        // The rectangle is four space-separated coordinates; anything else is skipped
        val splitRect = displayObstructionData.rectangle.split(" ")
        // Splitting on a single space turns "0 0 100 40" into four parts, but a double space
        // yields five, which is dropped without logging.
        if (splitRect.size == 4) {
            try {
                ObstructionArea(
                    topLeftX = splitRect[0].toInt(),
                    topLeftY = splitRect[1].toInt(),
                    bottomRightX = splitRect[2].toInt(),
                    bottomRightY = splitRect[3].toInt(),
                    isTransparent = displayObstructionData.transparent
                )
            } catch (e: NumberFormatException) {
                // A value such as "0 0 1e2 40" is logged and skipped, while the other rectangles
                // still map.
                logger().error(
                    LogMarker.remoteConfig,
                    "Error while parsing display obstructions",
                    e
                )
                null
            }
        } else {
            null
        }
    }
}
