package com.elvelin.felis.ui.obstructions

import android.app.Activity
import androidx.activity.ComponentActivity
import com.elvelin.felis.core.di.FelisCoreComponent
import com.elvelin.felis.core.util.ActivityCache
import com.elvelin.felis.ui.di.DaggerDisplayObstructionsComponent

/**
 * Class for accessing [DisplayObstructions].
 *
 * The most important and prominent method of this class is [getInstance],
 * which will be used for getting the instance of [DisplayObstructions] for a given Activity.
 *
 * This is a singleton which means that during the process runtime every activity will get only
 * a single instance of [DisplayObstructions].
 *
 * The Instance returned is cached by the activity.
 */
object FelisDisplayObstructions {

  private val cache = ActivityCache<DisplayObstructions>()

  /**
   * Returns an [DisplayObstructions] instance for the given activity.
   *
   * This method ensures the returned instance is cached, so for each activity
   * only one instance will be returned.
   *
   * @param[activity] - The activity for which the [DisplayObstructions] must be created.
   * @return an [DisplayObstructions] that is cached in the activity. */
  fun getInstance(activity: Activity): DisplayObstructions {
    // Throws IllegalArgumentException otherwise, because the component factory needs a
    // ComponentActivity.
    require(activity is ComponentActivity) { "Activity must extends ComponentActivity" }

    // The lambda builds a new component for this activity. Each one is bound to the given activity
    // and uses the process-wide core component.
    return cache.get(activity) {
      val appComponent = FelisCoreComponent.getInstance()
      DaggerDisplayObstructionsComponent.factory()
        .create(appComponent, activity)
        .getDisplayObstructions()
    }
  }
}
