/*
 * Makes the root view a focused key target and routes its keys. A released back key calls
 * onBackPressed and counts as handled, while every other event, including the back key's press,
 * goes to handleKey, whose result is returned.
 */
package com.lantavel.colorcam.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public abstract class KeyHandlingFragment extends VisibilityFragment implements View.OnKeyListener {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(this);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean handle = true;
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        } else {
            handle = handleKey(keyCode, keyEvent);
        }
        return handle;
    }

    public abstract boolean handleKey(int keyCode, KeyEvent keyEvent);

    public abstract void onBackPressed();
}
