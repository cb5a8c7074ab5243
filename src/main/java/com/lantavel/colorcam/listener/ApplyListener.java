/*
 * Single callback with no arguments, invoked when an apply action happens.
 */
package com.lantavel.colorcam.listener;

public interface ApplyListener {

    void onApply();
}
