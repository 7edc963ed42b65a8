// Stand-in for the one-tap phone login SDK (com.mobile.auth.gatewayauth): base of the app's delegate for its custom
// view on the login page; onViewCreated gets the inflated view, findViewById looks inside it.
package com.mobile.auth.gatewayauth.ui;

import android.content.Context;
import android.view.View;

public abstract class AbstractPnsViewDelegate {

    private View rootView;

    public abstract void onViewCreated(View view);

    /** Called by the login page: sets the inflated view, then calls onViewCreated. */
    public final void attach(View view) {
        rootView = view;
        onViewCreated(view);
    }

    public View getRootView() {
        return rootView;
    }

    public Context getContext() {
        return rootView == null ? null : rootView.getContext();
    }

    public <T extends View> T findViewById(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }
}
