// Stand-in for XPopup's BottomPopupView: the layout of getImplLayoutId() at the bottom of the popup, at most
// getMaxHeight() high (0: no limit).
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public abstract class BottomPopupView extends BasePopupView {

    public BottomPopupView(Context context) {
        super(context);
    }

    protected abstract int getImplLayoutId();

    protected int getMaxHeight() {
        return 0;
    }

    @Override
    protected void initPopupContent() {
        View content = LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false);
        int max = getMaxHeight();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                content.getLayoutParams() != null ? content.getLayoutParams().height : LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        if (max > 0 && lp.height > max) lp.height = max;
        addView(content, lp);
    }
}
