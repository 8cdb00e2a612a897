/*
 * Tracks the screen areas blocked by cutouts and similar obstructions for one activity, and
 * publishes them with the derived safe area as two state flows. A refresh is triggered when the
 * view is attached to a window, when window insets bring new cutout insets or a new orientation,
 * and when the device-info config changes. Below the native API level, display change events
 * trigger refreshes too. Each refresh runs on the default dispatcher under a mutex, asks the
 * provider for the current areas and republishes only when the list differs. startInit sets the
 * window cutout mode, and finishInit hooks the root view's insets.
 */
package com.elvelin.felis.ui.obstructions

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.repeatOnLifecycle
import com.elvelin.felis.base.utils.logger
import com.elvelin.felis.core.config.domain.DeviceInfo
import com.elvelin.felis.core.di.annotation.DefaultCoroutineDispatcher
import com.elvelin.felis.core.di.annotation.DefaultCoroutineScope
import com.elvelin.felis.core.util.getDisplayCompat
import com.elvelin.felis.core.util.getFullDisplaySize
import com.elvelin.felis.ui.obstructions.provider.AndroidApiObstructionsProvider
import com.elvelin.felis.ui.obstructions.util.CutoutInsets
import com.elvelin.felis.ui.obstructions.util.displayListenerAsFlow
import com.elvelin.felis.ui.obstructions.util.getCutoutInsets
import com.elvelin.felis.ui.obstructions.util.getSafeArea
import com.elvelin.felis.ui.obstructions.util.isNativeObstructionsApiSupported
import com.elvelin.felis.ui.orientation.Orientation
import com.elvelin.felis.ui.orientation.OrientationUtil
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DisplayObstructionsImpl @Inject constructor(
  private val activity: ComponentActivity,
  @DefaultCoroutineScope private val activityScope: CoroutineScope,
  @DefaultCoroutineDispatcher private val defaultDispatcher: CoroutineDispatcher,
  private val androidApiObstructionsProvider: AndroidApiObstructionsProvider,
  private val obstructionsProvider: ObstructionProvider,
) : DisplayObstructions,
  View.OnApplyWindowInsetsListener,
  Observer<DeviceInfo> {

  /**
   * Starts with all four values at zero, so collectors see this empty safe area until a retrieval
   * finds obstructions.
   */
  private val _safeArea = MutableStateFlow(DisplayObstructions.SafeArea(0, 0, 0, 0))
  override val safeArea: StateFlow<DisplayObstructions.SafeArea> = _safeArea.asStateFlow()

  /**
   * Seeded with an empty list, which is what the first retrieval compares against.
   */
  private val _detailedObstructions = MutableStateFlow(DisplayObstructions.DetailedObstructions(_safeArea.value, emptyList()))
  override val detailedObstructions: StateFlow<DisplayObstructions.DetailedObstructions> = _detailedObstructions.asStateFlow()

  /**
   * Serializes retrievals, so the compare-and-update of both flows and the listener bookkeeping
   * never interleave.
   */
  private val retrieveMutex = Mutex()
  /**
   * Stays false until the first retrieval, and until then onChanged ignores config updates.
   */
  private val displayObstructionsRetrieved = AtomicBoolean(false)
  private var displayListener: Job? = null
  /**
   * Cutout insets and orientation from the last insets call that triggered a refresh.
   */
  private var lastCutoutInsetsUpdate: CutoutInsets? = null
  private var lastCutoutInsetsOrientation: Orientation? = null
  /**
   * Starts null, so a DeviceInfo with no obstruction config never triggers a refresh.
   */
  private var lastConfigUpdate: com.elvelin.felis.core.config.domain.DisplayObstructions? = null

  private fun registerDisplayListener() {
    // When the native API is supported, display changes are never observed, and refreshes come
    // only from insets, attachment and config.
    if (isNativeObstructionsApiSupported()) {
      /* Not required */
      return
    }

    // The listener lives only while obstructions exist: an empty list cancels it, and a non-empty
    // list starts one if none is running.
    if (_detailedObstructions.value.obstructionAreas.isEmpty()) {
      /* Remove the listener if not needed anymore */
      displayListener?.cancel()
      displayListener = null
    } else if (displayListener == null) {
      displayListener = activityScope.launch {
        // Display events are collected only while the activity is at least STARTED, and collection
        // restarts each time it returns there.
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
          val displayManager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

          displayManager.displayListenerAsFlow()
            .collect {
              logger().debug(LOG_MARKER, "Display changed")
              /* Refresh display rects on any display change */
              retrieveDisplayObstructions()
            }
        }
      }
    }
  }

  private fun retrieveDisplayObstructions() {
    activityScope.launch(defaultDispatcher) {
      retrieveMutex.withLock {
        // Once set, onChanged may trigger refreshes.
        displayObstructionsRetrieved.set(true)

        val orientation = OrientationUtil.getScreenOrientation(activity)
        // A null result counts as no obstructions.
        val obstructions = obstructionsProvider.getObstructionAreas(activity, orientation) ?: emptyList()

        /* Update obstructions only if changed */
        if (_detailedObstructions.value.obstructionAreas != obstructions) {
          val safeArea = getSafeArea(obstructions, getFullDisplaySize(activity.getDisplayCompat()), orientation)
          val newObstructions = DisplayObstructions.DetailedObstructions(safeArea, obstructions)

          logger().info(LOG_MARKER, "Update obstructions: '$newObstructions'")
          // Updated before the detailed flow, so a collector seeing new detailed obstructions
          // finds the matching safe area already published.
          _safeArea.update { safeArea }
          _detailedObstructions.update { newObstructions }
        }

        // Runs after the update, so the listener decision sees the new list.
        registerDisplayListener()
      }
    }
  }

  /* ----------------------------------------------------------------------------
   * Implement Obstructions API
   */
  override fun finishInit(rootView: View) {
    // No insets-based refreshes happen until this listener is set.
    rootView.setOnApplyWindowInsetsListener(this)
  }

  override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
    /* Hand over to Android cutout API provided by this insets */
    androidApiObstructionsProvider.setWindowInsets(insets)

    /* Refresh obstructions if cutout insets has changed */
    val cutoutInsetsUpdate = insets.getCutoutInsets()
    val orientation = OrientationUtil.getScreenOrientation(activity)
    // Insets arriving before STARTED are ignored and not recorded, so the first insets after start
    // trigger a refresh even if unchanged. A change in either value alone is enough.
    if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
      (lastCutoutInsetsUpdate != cutoutInsetsUpdate || lastCutoutInsetsOrientation != orientation)
    ) {
      lastCutoutInsetsUpdate = cutoutInsetsUpdate
      lastCutoutInsetsOrientation = orientation
      logger().debug(LOG_MARKER, "Apply window insets (orientation: '$orientation', insets: '$cutoutInsetsUpdate')")

      /* Retrieve current obstructions */
      retrieveDisplayObstructions()
    }
    // Returned unchanged, so this listener consumes no insets.
    return insets
  }

  override fun onAttachedToWindow() {
    /* Attached to window, so retrieve display obstructions */
    logger().debug(LOG_MARKER, "Attached to window")
    // Unlike the insets path, this refresh does not check the lifecycle state.
    retrieveDisplayObstructions()
  }

  override fun onChanged(value: DeviceInfo?) {
    val config = value?.displayObstructions
    // For example, after a retrieval with the last config null, config X triggers one refresh and
    // a repeated X is skipped. A null DeviceInfo counts as a null config.
    if (displayObstructionsRetrieved.get() && config != lastConfigUpdate) {
      lastConfigUpdate = config

      logger().debug(LOG_MARKER, "Refresh display obstructions because config has changed")
      retrieveDisplayObstructions()
    }
  }

  override fun startInit() {
    /* Check if cutout mode API is supported by this device */
    if (!isNativeObstructionsApiSupported()) {
      logger().debug(LOG_MARKER, "Skip enabling window cutout mode (API level is lower than P)")
      return
    }

    logger().debug(LOG_MARKER, "Enable window cutout mode")

    /* Allow drawing below cutouts */
    activity.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val window = activity.window
    val attributes = window.attributes
    attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    // Reassigning the attributes to the window applies the short-edges cutout mode, which lets
    // content draw into cutouts on the short edges.
    window.attributes = attributes
  }
}
