/*
 * Turns raw sensor angles into one of four screen orientations and forwards them to a listener
 * while the owning lifecycle is resumed. Setup reads the device's natural orientation once and
 * builds a sensor listener that maps each angle through getDeviceOrientation. It then registers
 * this object as a lifecycle observer. onResume and onPause enable and disable the sensor, so
 * initOrientationEventListener must run before those callbacks arrive.
 */
package com.elvelin.felis.ui.orientation

import android.content.Context
import android.content.res.Configuration
import android.view.OrientationEventListener
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.elvelin.felis.base.utils.logger
import javax.inject.Inject

internal class ScreenOrientationSensorImpl
    @Inject
    constructor() : ScreenOrientationSensor, DefaultLifecycleObserver {
        // Assigned only in initOrientationEventListener; onResume or onPause before that throws
        // UninitializedPropertyAccessException.
        private lateinit var orientationEventListener: OrientationEventListener

        override fun initOrientationEventListener(
            context: Context,
            lifecycleOwner: LifecycleOwner,
            listener: ScreenOrientationSensor.OrientationListener,
        ) {
            // Captured by the listener below, so every angle is mapped relative to how the device
            // is naturally held.
            val isNaturalLandscape = OrientationUtil.getScreenNaturalOrientation(context) == Configuration.ORIENTATION_LANDSCAPE
            logger().info(
                LOG_MARKER,
                "Detected ${if (isNaturalLandscape) "LANDSCAPE" else "PORTRAIT"} as the natural orientation of the device",
            )
            orientationEventListener =
                object : OrientationEventListener(context) {
                    override fun onOrientationChanged(orientation: Int) {
                        // Angles that fall between or outside the windows give null, and then no
                        // callback is made.
                        getDeviceOrientation(isNaturalLandscape, orientation)?.let { listener.onOrientationChanged(it) }
                    }
                }
            // Registered only after the listener is assigned, because addObserver can deliver
            // onResume at once for an owner that is already resumed.
            lifecycleOwner.lifecycle.addObserver(this)
        }

        // Each of the four windows covers its centre angle plus or minus 15 degrees, inclusive.
        // Example: on a portrait-natural device, 100 falls in 75..105 and gives REVERSE_LANDSCAPE.
        // 40 matches no window and gives null. On a landscape-natural device, 0 gives LANDSCAPE.
        internal fun getDeviceOrientation(
            isLandscapeDevice: Boolean,
            orientation: Int,
        ): Orientation? =
            when {
                isLandscapeTilted(orientation) -> if (!isLandscapeDevice) Orientation.REVERSE_LANDSCAPE else Orientation.PORTRAIT
                isReverseLandscapeTilted(orientation) -> if (!isLandscapeDevice) Orientation.LANDSCAPE else Orientation.REVERSE_PORTRAIT
                isPortraitTilted(orientation) -> if (!isLandscapeDevice) Orientation.PORTRAIT else Orientation.LANDSCAPE
                isReversePortrait(orientation) -> if (!isLandscapeDevice) Orientation.REVERSE_PORTRAIT else Orientation.REVERSE_LANDSCAPE
                else -> null
            }

        override fun onResume(owner: LifecycleOwner) = orientationEventListener.enable()

        override fun onPause(owner: LifecycleOwner) = orientationEventListener.disable()

        private fun isLandscapeTilted(orientation: Int) =
            orientation >= NINETY_DEGREES - ORIENTATION_THRESHOLD && orientation <= NINETY_DEGREES + ORIENTATION_THRESHOLD

        // Wraps around zero, matching 0..15 and also 344 and above.
        private fun isPortraitTilted(orientation: Int) =
            (orientation >= ZERO_DEGREES && orientation <= ZERO_DEGREES + ORIENTATION_THRESHOLD) ||
                orientation >= THREE_FIFTY_NINE_DEGREES - ORIENTATION_THRESHOLD

        private fun isReverseLandscapeTilted(orientation: Int) =
            orientation >= TWO_SEVENTY_DEGREES - ORIENTATION_THRESHOLD && orientation <= TWO_SEVENTY_DEGREES + ORIENTATION_THRESHOLD

        private fun isReversePortrait(orientation: Int) =
            orientation >= ONE_EIGHTY_DEGREES - ORIENTATION_THRESHOLD && orientation <= ONE_EIGHTY_DEGREES + ORIENTATION_THRESHOLD

        companion object {
            private const val ORIENTATION_THRESHOLD = 15

            private const val ZERO_DEGREES = 0
            private const val NINETY_DEGREES = 90
            private const val ONE_EIGHTY_DEGREES = 180
            private const val TWO_SEVENTY_DEGREES = NINETY_DEGREES * 3
            /**
             * Evaluates to 359, so the upper portrait window starts at 344 rather than 345.
             */
            private const val THREE_FIFTY_NINE_DEGREES = ONE_EIGHTY_DEGREES * 2 - 1
        }
    }
