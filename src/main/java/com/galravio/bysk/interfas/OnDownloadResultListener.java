package com.galravio.bysk.interfas;

/**
 * 下载结果监听（下载结果由 DownloadReceiver 接收）
 */
public interface OnDownloadResultListener {
}
