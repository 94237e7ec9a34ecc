// Stand-in for Google Mobile Ads (com.google.android.gms.ads): an ad service is not rebuilt here.
// It remembers what the app asked for, and fetches and shows nothing.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    var initialized = false

    fun initialize(context: Context) {
        initialized = true
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var request: AdRequest? = null

    fun loadAd(request: AdRequest) {
        this.request = request
    }
}

class InterstitialAd(context: Context) {
    var adUnitId = ""
    var request: AdRequest? = null

    fun loadAd(request: AdRequest) {
        this.request = request
    }

    /**
     * Always false here, unlike the SDK once an ad loads.
     */
    fun isLoaded() = false

    fun show() {}
}
