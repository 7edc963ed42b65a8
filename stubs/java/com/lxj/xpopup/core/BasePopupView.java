// Stand-in for XPopup's BasePopupView: a view laid over the whole content of its activity; onCreate() runs at
// the first show(), dismiss() takes it away and then runs doAfterDismiss().
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.shuyu.gsyvideoplayer.utils.CommonUtil;

public abstract class BasePopupView extends FrameLayout {
    private boolean created;
    private boolean showing;
    protected boolean dismissOnTouchOutside = true;

    public BasePopupView(Context context) {
        super(context);
    }

    public void setOptions(boolean hasShadowBg, boolean dismissOnTouchOutside) {
        setBackgroundColor(hasShadowBg ? Color.parseColor("#80000000") : Color.TRANSPARENT);
        this.dismissOnTouchOutside = dismissOnTouchOutside;
    }

    /** Lays the popup over the host activity's content; the first show builds it (onCreate). */
    public BasePopupView show() {
        if (showing) return this;
        Activity activity = CommonUtil.scanForActivity(getContext());
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (!created) {
            created = true;
            initPopupContent();
            onCreate();
        }
        // The popup appears here and leaves in dismiss() at once, with no animation, unlike
        // XPopup, which animates both.
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showing = true;
        return this;
    }

    public boolean isShow() {
        return showing;
    }

    /** Builds the popup's own views, before onCreate(). */
    protected void initPopupContent() {
    }

    protected void onCreate() {
    }

    public void dismiss() {
        if (!showing) return;
        showing = false;
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        post(this::doAfterDismiss);
    }

    protected void doAfterDismiss() {
    }

    /** A tap on the popup's own area outside its content closes it when asked to. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissOnTouchOutside && event.getAction() == MotionEvent.ACTION_UP) dismiss();
        return true;
    }
}
