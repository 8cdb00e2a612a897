/*
 * Resizes a banner view's existing layout params from a BannerAdSizes value and leaves them alone
 * when none are set. NORMAL becomes a fixed 320 by 50 converted with getPx. FIT_PARENT and
 * MAX_ADAPTIVE wrap the height and take the width from AppServices.
 */
package com.elvelin.inventory.navidad.ads.banners.ui

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.elvelin.inventory.api.core.BannerAdSizes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.common.getPx
import com.elvelin.inventory.navidad.logging.logger

internal object BannerAdSizeAdjuster {

    fun adjustSize(bannerAdView: RelativeLayout, bannerAdSize: BannerAdSizes, appServices: AppServices) {
        // Without layout params there is nothing to edit, so the call only warns and returns.
        if (bannerAdView.layoutParams == null) {
            logger().warn("Banner LayoutParams null")
            return
        }

        val params: ViewGroup.LayoutParams = bannerAdView.layoutParams

        when (bannerAdSize) {
            BannerAdSizes.NORMAL -> {
                params.height = 50.getPx()
                params.width = 320.getPx()
            }
            BannerAdSizes.FIT_PARENT, BannerAdSizes.MAX_ADAPTIVE -> {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                // If the view's context is not an Activity, the width wraps its content and the
                // method returns early.
                val activity = bannerAdView.context as? Activity ?: kotlin.run {
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    return
                }
                params.width = appServices.getAvailableBannerWidth(activity)
            }
        }
    }

}
