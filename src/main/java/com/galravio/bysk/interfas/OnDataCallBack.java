/*
 * Callback that receives one piece of data as a string.
 */
package com.galravio.bysk.interfas;

public interface OnDataCallBack {
    void onData(String data);
}
