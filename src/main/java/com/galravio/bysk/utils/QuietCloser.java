/*
 * Closes any number of closeables, skipping nulls and swallowing each failure so that one bad
 * close never stops the rest.
 */
package com.galravio.bysk.utils;

import java.io.Closeable;

public class QuietCloser {
    /**
     * 关闭套接字和流，忽略 null 和异常
     */
    public static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable == null) continue;
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
