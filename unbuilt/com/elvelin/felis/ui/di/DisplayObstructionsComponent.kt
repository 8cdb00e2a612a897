/*
 * Dagger component that builds one DisplayObstructions per activity from FelisCoreComponent and
 * the DisplayObstructionsModule bindings.
 */
package com.elvelin.felis.ui.di

import androidx.activity.ComponentActivity
import com.elvelin.felis.core.di.FelisCoreComponent
import com.elvelin.felis.ui.obstructions.DisplayObstructions
import dagger.BindsInstance
import dagger.Component

@Component(dependencies = [FelisCoreComponent::class], modules = [DisplayObstructionsModule::class])
@UiScope
interface DisplayObstructionsComponent {
  fun getDisplayObstructions(): DisplayObstructions

  @Component.Factory
  interface Factory {
    /**
     * The activity is bound as an instance, so injected classes can request ComponentActivity.
     */
    fun create(coreComponent: FelisCoreComponent, @BindsInstance activity: ComponentActivity): DisplayObstructionsComponent
  }
}
