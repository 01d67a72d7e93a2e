/*
 * Callback receiving a block of voice bytes and its encoding type.
 */
package com.galravio.bysk.interfas;

public interface OnVoiceCallBack {
    void onVoice(byte[] data, int encodeType);
}
