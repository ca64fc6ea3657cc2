/*
 * Copies an already loaded Google native ad into a UnifiedNativeAdMapper so it can be served
 * through mediation. The constructor copies each text and rating field only when it is present. It
 * then builds views for the main image and the AdChoices content from the same ad.
 */
package com.adsdk.core

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.formats.NativeAd.Image
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.nativead.NativeAd

/**
 * A [UnifiedNativeAdMapper] to map a [NativeAd] to a native ad placement.
 */
class NativeAdMapper(
        nativeAd: NativeAd,
        private val context: Context
) : UnifiedNativeAdMapper() {

    init {
        extras = nativeAd.extras
        nativeAd.headline?.let { headline = it }
        nativeAd.body?.let { body = it }
        nativeAd.callToAction?.let { callToAction = it }
        nativeAd.icon?.let {
            // An icon missing either its drawable or its URI is left unset.
            if (it.drawable != null && it.uri != null) {
                icon =
                        IconImage(
                                drawable = it.drawable!!,
                                uri = it.uri!!,
                                scale = it.scale,
                        )
            }
        }
        nativeAd.starRating?.let { starRating = it }
        nativeAd.advertiser?.let { advertiser = it }
        nativeAd.price?.let { price = it }
        nativeAd.store?.let { store = it }

        setupMediaView(nativeAd)

        setupAdChoices(nativeAd)

        overrideClickHandling = false
        overrideImpressionRecording = false
    }

    /**
     * Sets up the media view.
     *
     * @param ad the [NativeAd].
     */
    fun setupMediaView(ad: NativeAd) {
        val mainImages= ad.images
        if (mainImages.isEmpty()) {
            return
        }
        // Only the first image is used; if its drawable is null, no media view is set.
        val mainImage = mainImages.first()
        val imageView = ImageView(context).apply {
            mainImage.drawable?.let {
                setImageDrawable(it)
                mediaView = this
                // The ratio is intrinsic width over height, so a 1200 by 600 drawable gives 2.0.
                mediaContentAspectRatio = it.intrinsicWidth.toFloat() / it.intrinsicHeight.toFloat()
            }
        }
    }

    /**
     * Sets up the ad choices view.
     *
     * @param ad the [NativeAd].
     */
    fun setupAdChoices(ad: NativeAd) {
        val adChoicesText = ad.adChoicesInfo?.text
        val adChoiceImageList = ad.adChoicesInfo?.images

        // The first AdChoices image wins. Text is used only when the image list is null or empty,
        // so a first image without a drawable leaves adChoicesContent unset.
        if (!adChoiceImageList.isNullOrEmpty()) {
            val adChoicesImage = adChoiceImageList.first()
            ImageView(context).apply {
                adChoicesImage.drawable?.let {
                    setImageDrawable(it)
                    adChoicesContent = this
                }
            }
        } else if (!adChoicesText.isNullOrEmpty()) {
            TextView(context).apply {
                text = adChoicesText
                adChoicesContent = this
            }
        }
    }

    /**
     * A wrapper to provide the icon properties.
     */
    class IconImage(
            private val drawable: Drawable,
            private val uri: Uri,
            private val scale: Double
    ) : Image() {
        /**
         * Returns the values captured from the source icon unchanged.
         */
        override fun getDrawable(): Drawable {
            return drawable
        }

        override fun getUri(): Uri {
            return uri
        }

        override fun getScale(): Double {
            return scale
        }
    }
}
