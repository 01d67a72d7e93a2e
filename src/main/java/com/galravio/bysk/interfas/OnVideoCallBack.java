/*
 * Callback for video bytes with a channel-or-time value, a type and an encoding type.
 */
package com.galravio.bysk.interfas;

public interface OnVideoCallBack {
    void onVideo(byte[] data, int channelOrTime, int type, int encodeType);
}
