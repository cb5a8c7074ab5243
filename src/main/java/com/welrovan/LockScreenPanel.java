/*
 * Base for lock screen panels. bind stores the container that getContext reads, so getContext
 * needs bind first. setVisible turns a boolean into a View visibility and hands it to the manager.
 */
package com.welrovan;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public abstract class LockScreenPanel {

    protected ViewGroup container;

    public void bind(ViewGroup container, Bundle savedInstanceState) {

        this.container = container;
    }

    public ViewGroup getContainer() {
        return container;
    }

    protected Context getContext() {
        return container.getContext();
    }

    public void setVisible(Context context, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        LockScreenManager.getInstance().stopKeepAlive(visibility);
    }

}
