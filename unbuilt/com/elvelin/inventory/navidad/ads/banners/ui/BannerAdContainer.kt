/*
 * Banner container that sets its own size and then has BannerAdSizeAdjuster resize the inner ad
 * view to the size the adapter reports. configureAd needs appServices, and only the Activity
 * constructors set it.
 */
package com.elvelin.inventory.navidad.ads.banners.ui

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.ads.banners.BannerAdAdapter
import com.elvelin.inventory.navidad.ads.util.adcontainer.BaseAdContainer

/**
 * Container view for a banner adapter; adapts to information from the banner adapter
 * such as providing a calculated ad size.
 *
 */
class BannerAdContainer : BaseAdContainer<BannerAdAdapter> {

    /**
     * When true, the container's height wraps its content instead of being fixed at 50.
     */
    var isAdjustable: Boolean = false

    constructor(context: Context, attr: AttributeSet?, defStyle: Int) : super(context, attr, defStyle)
    constructor(context: Context, attr: AttributeSet?) : super(context, attr)
    constructor(activity: Activity, appServices: AppServices, isAdjustable: Boolean) : super(activity) {
        this.appServices = appServices
        this.isAdjustable = isAdjustable
    }

    constructor(activity: Activity, appServices: AppServices) : super(activity) {
        this.appServices = appServices
    }

    constructor(context: Context) : super(context)

    override fun getAdSize(): Pair<Int, Int> {
        // Width always wraps content. The fixed height of 50 is passed as is, without the getPx
        // conversion the adjuster uses.
        return Pair(ViewGroup.LayoutParams.WRAP_CONTENT, if (isAdjustable) ViewGroup.LayoutParams.WRAP_CONTENT
        else 50)
    }

    override fun configureAd(adAdapter: BannerAdAdapter, internalAdView: RelativeLayout) {
        BannerAdSizeAdjuster.adjustSize(internalAdView, adAdapter.getBannerAdSize(activity), appServices!!)
    }
}
