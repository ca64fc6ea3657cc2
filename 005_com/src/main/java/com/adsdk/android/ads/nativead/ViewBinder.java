/*
 * Holds the layout resource id and the view ids inside it for each part of a native ad, one field
 * per part. Instances come from the nested Builder, whose build copies the builder's current
 * values. Since the class has no setters, a built binder does not change afterwards. Any id never
 * set on the builder stays 0.
 */
package com.adsdk.android.ads.nativead;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

public class ViewBinder {

    /**
     * Only Builder.build writes these, reaching the private fields because Builder is nested in
     * this class.
     */
    private int layoutId;
    private int titleId;
    private int bodyId;
    private int mediaId;
    private int actionId;
    private int iconId;
    private int advertiserId;
    private int optionViewId;
    private int starRatingViewId;


    public int getLayoutId() {
        return layoutId;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getBodyId() {
        return bodyId;
    }


    public int getActionId() {
        return actionId;
    }


    public int getIconId() {
        return iconId;
    }

    public int getMediaId() {
        return mediaId;
    }

    public int getAdvertiserId() {
        return advertiserId;
    }

    public int getOptionViewId() {
        return optionViewId;
    }

    public int getStarRatingViewId() {
        return starRatingViewId;
    }

    /**
     * Each setter stores one id and returns this same builder so calls can be chained; setting an
     * id twice keeps the last value.
     */
    public static class Builder {

        private int layoutId;
        private int titleId;
        private int bodyId;
        private int mediaId;
        private int actionId;
        private int iconId;
        private int advertiserId;
        private int optionViewId;
        private int starRatingViewId;

        public Builder setLayoutId(@LayoutRes int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setTitleId(@IdRes int id) {
            this.titleId = id;
            return this;
        }

        public Builder setBodyId(@IdRes int id) {
            this.bodyId = id;
            return this;
        }

        public Builder setIconId(@IdRes int iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder setMediaId(@IdRes int mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setActionId(@IdRes int id) {
            this.actionId = id;
            return this;
        }

        public Builder setAdvertiserId(int advertiserId) {
            this.advertiserId = advertiserId;
            return this;
        }

        public Builder setOptionViewId(int optionViewId) {
            this.optionViewId = optionViewId;
            return this;
        }

        public Builder setStarRatingViewId(int starRatingViewId) {
            this.starRatingViewId = starRatingViewId;
            return this;
        }

        /**
         * Copies the values field by field into a fresh binder, so the builder can be changed and
         * built again without affecting binders built earlier.
         */
        public ViewBinder build() {
            ViewBinder viewBinder = new ViewBinder();
            viewBinder.layoutId = this.layoutId;
            viewBinder.titleId = this.titleId;
            viewBinder.bodyId = this.bodyId;
            viewBinder.mediaId = this.mediaId;
            viewBinder.iconId = this.iconId;
            viewBinder.actionId = this.actionId;
            viewBinder.advertiserId = this.advertiserId;
            viewBinder.optionViewId = this.optionViewId;
            viewBinder.starRatingViewId = this.starRatingViewId;
            return viewBinder;
        }
    }


}
