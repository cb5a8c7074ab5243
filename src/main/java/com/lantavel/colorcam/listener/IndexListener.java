/*
 * Three callbacks, each receiving the index that was selected, changed or removed.
 */
package com.lantavel.colorcam.listener;

public interface IndexListener {

    void onIndexSelected(int index);

    void onIndexChanged(int index);

    void onIndexRemoved(int index);
}
