/*
 * Callback told whether full screen is on or off, with an index.
 */
package com.galravio.bysk.interfas;

public interface OnScreenListener {
    void onScreen(boolean isFull, int index);
}
