/*
 * Single callback with no arguments, signalled once something has finished.
 */
package com.lantavel.colorcam.listener;

public interface FinishListener {

    void onFinished();
}
