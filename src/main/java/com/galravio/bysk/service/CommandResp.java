/*
 * Wraps a received message and, on construction, decodes its whole body as UTF-8 text into
 * commandStr.
 */
package com.galravio.bysk.service;

import com.galravio.bysk.socket.BaseMsg;
import com.galravio.bysk.socket.BaseMsgWrapper;

import java.nio.charset.StandardCharsets;

/**
 * 指令应答：消息体为 JSON 文本
 */
public class CommandResp extends BaseMsgWrapper {
    public String commandStr;

    public CommandResp(BaseMsg msg) {
        super(msg);
        commandStr = new String(bodyData, StandardCharsets.UTF_8);
    }
}
