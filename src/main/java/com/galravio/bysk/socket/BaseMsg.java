/*
 * Holds the body bytes of one frame, as returned by CommDecoder and Decoder.
 */
package com.galravio.bysk.socket;

/**
 * 收到的一条消息的消息体
 */
public class BaseMsg {
    public byte[] bodyData;

    public BaseMsg(byte[] bodyData) {
        this.bodyData = bodyData;
    }
}
