/*
 * A FrameLayout that, when inflated or built with attributes, creates a fixed set of placeholder
 * child views, gives each a resource id and keeps a public reference to each. A maintainer can
 * swap those references through the setters or setTitle. updateLayoutParams sizes any child and
 * places it by its margins inside the frame. Built from code with only a Context, it creates no
 * children at all.
 */
package com.adsdk.android.ads.nativead;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.union.core.R;

public class OxNativeAdContainerView extends FrameLayout {

    /**
     * Each of these fields is null until init() runs, and the one-argument constructor never calls
     * it.
     */
    public OxNativeAdTitleView adTitleView;// 标题
    public OxNativeAdBobyView adBodyView;// 正文
    public OxAdIconView adIconContainerView;// 图标
    public OxNativeAdPrimaryView adPrimaryView;//广告大图
    public OxNativeAdActionView adActionView;// 动作按钮

    public TextView advertiserView;//广告来源
    public FrameLayout optionsContentView;//广告标识View
    public FrameLayout starRatingContentView;//星级

    /**
     * With only a Context, as when built from code, init() is skipped, so every child field and
     * getter stays null until a setter fills it.
     */
    public OxNativeAdContainerView(@NonNull Context context) {
        super(context);
    }

    /**
     * Used by layout inflation; init() runs after the FrameLayout constructor so getContext() is
     * ready for building the children.
     */
    public OxNativeAdContainerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OxNativeAdContainerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Children are appended in this order, so by default later ones draw above earlier ones where
     * they overlap. Since no layout params are passed, addView falls back to the FrameLayout
     * defaults, which fill the parent, until updateLayoutParams or setTitle changes them.
     */
    private void init() {
        // 创建子View, 这些View不会在xml中显示, 由代码创建
        // 他们扮演顶层绑定view的角色
        createChildView("adTitleView", R.id.ad_title_container_view);
        createChildView("adBodyView", R.id.ad_body_container_view);
        createChildView("adIconContainerView", R.id.ad_icon_container_view);
        createChildView("adPrimaryView", R.id.ad_primary_view);
        createChildView("adActionView", R.id.ad_action_container_view);
        createChildView("advertiserView", R.id.ad_advertiser_view);
        createChildView("optionsContentView", R.id.ad_options_content);
        createChildView("starRatingContentView", R.id.ad_star_rating);
    }

    /**
     * The name must match a case label exactly; any other string matches no case, so nothing is
     * created or added and no error is raised. Each case builds the view with this container's
     * context, assigns the given id so findViewById can locate it, stores it in its field and
     * appends it as a child.
     */
    private void createChildView(String name, int id) {
        switch (name) {
            case "adTitleView":
                adTitleView = new OxNativeAdTitleView(getContext());
                adTitleView.setId(id);
                addView(adTitleView);
                break;
            case "adBodyView":
                adBodyView = new OxNativeAdBobyView(getContext());
                adBodyView.setId(id);
                addView(adBodyView);
                break;
            case "adIconContainerView":
                adIconContainerView = new OxAdIconView(getContext());
                adIconContainerView.setId(id);
                addView(adIconContainerView);
                break;
            case "adPrimaryView":
                adPrimaryView = new OxNativeAdPrimaryView(getContext());
                adPrimaryView.setId(id);
                addView(adPrimaryView);
                break;
            case "adActionView":
                adActionView = new OxNativeAdActionView(getContext());
                adActionView.setId(id);
                addView(adActionView);
                break;
            case "advertiserView":
                advertiserView = new TextView(getContext());
                advertiserView.setId(id);
                addView(advertiserView);
                break;
            case "optionsContentView":
                optionsContentView = new FrameLayout(getContext());
                optionsContentView.setId(id);
                addView(optionsContentView);
                break;
            case "starRatingContentView":
                starRatingContentView = new FrameLayout(getContext());
                starRatingContentView.setId(id);
                addView(starRatingContentView);
                break;
        }

    }

    /**
     * Replaces the title reference and sizes it to the rect, placing it by left and top margins;
     * right and bottom only enter through width and height. For example a rect of left 10, top 20,
     * right 110, bottom 70 gives a 100 by 50 view with margins 10 and 20. Only the field and the
     * params change: attaching the new view to a parent is left to the caller, and the title made
     * by init() stays a child.
     */
    public void setTitle(OxNativeAdTitleView view, Rect rect) {
        adTitleView = view;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rect.width(), rect.height());
        layoutParams.leftMargin = rect.left;
        layoutParams.topMargin = rect.top;
        adTitleView.setLayoutParams(layoutParams);
    }

    /**
     * The view must already hold margin layout params, such as FrameLayout or ConstraintLayout
     * params, or the cast throws ClassCastException. Children built by init() hold FrameLayout
     * params. A null view is ignored. Setting the params back triggers a new layout.
     */
    public void updateLayoutParams(View view, int width, int height, int left, int top, int right, int bottom) {
        if (view == null)
            return;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.setMargins(left, top, right, bottom);
        view.setLayoutParams(layoutParams);
    }

    public OxNativeAdTitleView getAdTitleView() {
        return adTitleView;
    }

    /**
     * This and the other setters below only swap the stored reference; they neither add the new
     * view as a child nor remove the old one, so a getter may return a view that is not inside
     * this container.
     */
    public void setAdTitleView(OxNativeAdTitleView adTitleView) {
        this.adTitleView = adTitleView;
    }

    public OxNativeAdBobyView getAdBodyView() {
        return adBodyView;
    }

    public void setAdBodyView(OxNativeAdBobyView adBodyView) {
        this.adBodyView = adBodyView;
    }

    public OxAdIconView getAdIconView() {
        return adIconContainerView;
    }

    public void setAdIconView(OxAdIconView adIconContainerView) {
        this.adIconContainerView = adIconContainerView;
    }

    public OxNativeAdPrimaryView getAdPrimaryView() {
        return adPrimaryView;
    }

    public void setAdPrimaryView(OxNativeAdPrimaryView adPrimaryView) {
        this.adPrimaryView = adPrimaryView;
    }

    public OxNativeAdActionView getAdActionView() {
        return adActionView;
    }

    public void setAdActionView(OxNativeAdActionView adActionView) {
        this.adActionView = adActionView;
    }


    public TextView getAdvertiserView() {
        return advertiserView;
    }

    public void setAdvertiserView(TextView advertiserView) {
        this.advertiserView = advertiserView;
    }

    public FrameLayout getOptionsContentView() {
        return optionsContentView;
    }

    public void setOptionsContentView(FrameLayout optionsContentView) {
        this.optionsContentView = optionsContentView;
    }

    public FrameLayout getStarRatingContentView() {
        return starRatingContentView;
    }

    public void setStarRatingContentView(FrameLayout starRatingContentView) {
        this.starRatingContentView = starRatingContentView;
    }
}
