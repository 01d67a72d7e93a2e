/*
 * Keeps one TCP connection to a configured host, reconnecting until stopped, and turns incoming
 * bytes into listener callbacks. connect starts a read thread. That thread opens the socket,
 * starts a separate send thread that drains the mSendItems queue, then blocks decoding messages
 * until an error or stop. The connection is then closed, the listener is told, and the thread
 * retries after the configured delay. sendMsg only queues bytes while the status is Connected, and
 * disconnect closes the shared socket, which ends both loops.
 */
package com.galravio.bysk.socket;

import com.blankj.utilcode.util.LogUtils;
import com.galravio.bysk.service.CommandResp;
import com.galravio.bysk.utils.FormatUtil;
import com.galravio.bysk.utils.LogUtil;
import com.galravio.bysk.utils.QuietCloser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;

public class ClientConn {
    private static final String TAG = "ClientConn";
    // 0-死亡 1-连接中,2-已连接
    public static final int DisConnected = 0;
    public static final int Connecting = 1;
    public static final int Connected = 2;

    /**
     * Settings read by the read thread on each connection attempt: host and port for the socket,
     * reconnectTimeout for the pause between attempts, and isVideo to choose between the video
     * decoder and the command decoder in recvLoop.
     */
    public static class Configuration {
        public String host;
        public int port;
        public boolean printRecvDataDetail;
        public boolean isVideo = false;//决定是否对视频数据的处理
        public boolean printSendDataDetail = true;
        public int heartBeatInterval = 20;
        public int reconnectTimeout = 10; // secs
        public int serverResponseTimeout = 20;
    }

    public interface Listener {
        /**
         * Called on the read thread. The second argument is the channel only for channels up to
         * 127; for higher channels the callers pass the timestamp in seconds there instead. For
         * data type 3 a 4-byte audio header may already have been stripped.
         */
        void onVideo(byte[] data, int channel, int dataType, int encodingFormat);

        /**
         * Receives data type 5 payloads, with the 4-byte header removed when its word count
         * matches the payload length.
         */
        void onVoice(byte[] data, int encodingFormat);

        void onData(String s);

        /**
         * Called from the read thread with Connecting before each attempt, Connected once the
         * socket is open, and DisConnected when the attempt or connection ends; the Connected call
         * runs while the send-queue lock is held.
         */
        void onConnectStatus(ClientConn conn, int status);
    }

    public ClientConn(Listener l) {
        mListener = l;
    }

    public Listener getListener() {
        return mListener;
    }

    public int getConnectStatus() {
        return mConnectStatus;
    }

    /**
     * Sets the quit flag, so connect may be called again afterwards.
     */
    public void stop() {
        // 断开连接并且退出线程
        disconnect(true);
    }

    /**
     * Returns 0 when the bytes were queued for the send thread, not when they were written, and -1
     * when they were dropped because the status is Connecting or DisConnected; any other status
     * value is treated as connected.
     */
    public int sendMsg(final byte[] data) {
        final boolean isConnected;
        switch (mConnectStatus) {
            case Connected:
                isConnected = true;
                break;
            case Connecting:
            case DisConnected:
                isConnected = false;
                break;
            default:
                isConnected = true;
                break;
        }
        if (isConnected)
            return doSendMsg(data);
        LogUtil.w(TAG, String.format("Status %d not OK, ignore sendMsg:%s", mConnectStatus, data.toString()));
        return -1;
    }

    private int doSendMsg(final byte[] data) {
        SendItem item = new SendItem();
        item.data = data;
        synchronized (mSendItems) {
            mSendItems.add(item);
            // Wakes the send loop, which otherwise rechecks the queue only every 250 ms.
            mSendItems.notify();
        }
        return 0;
    }

    /**
     * Throws if already running: mQuit starts true and only stop sets it back, so each connect
     * must be paired with a stop. The check and the flag change share one lock, so two concurrent
     * calls cannot both pass.
     */
    public void connect(Configuration config) {
        synchronized (this) {
            if (!mQuit)
                throw new RuntimeException("Already called connect!");
            mQuit = false;
            this.mConfig = config;
        }
        synchronized (mSendItems) {
            // Drops anything left in the queue from a previous session.
            mSendItems.clear();
        }

        // 结束旧的读线程，启动新的读线程
        synchronized (this) {
            // The previous read thread is only told to quit, not joined, so it may still be
            // finishing its current attempt.
            if (mReadThread != null)
                mReadThread.quit();
            mReadThread = new ReadThread();
            mReadThread.start();
        }
    }

    //---------------------------------------- private methods -------------------------------------
    static final class SendItem {
        byte[] data;
    }

    /**
     * Counter used only to label read threads in log lines.
     */
    private static int sReadThreadNumber;

    /**
     * Runs connection attempts in a loop; each doConnect call blocks for the whole life of one
     * connection.
     */
    private final class ReadThread extends Thread {
        private int mThreadNumber = sReadThreadNumber++;

        private boolean mThreadExit;

        ReadThread() {
            super("808Read");
        }

        /**
         * Wakes the reconnect wait so the thread exits at once instead of sleeping out the delay.
         * A thread still inside doConnect leaves only after that call returns, which disconnect
         * forces by closing the socket.
         */
        public synchronized void quit() {
            LogUtil.d(TAG, "read thread quit called");
            mThreadExit = true;
            notifyAll();
        }

        @Override
        public void run() {
            LogUtil.i(TAG, Thread.currentThread().getName() + " threadName " + mThreadNumber + " enter");
            while (!mQuit && !mThreadExit) {
                doConnect(mConfig.host, mConfig.port);
                if (!mQuit && !mThreadExit) {
                    // wait for reconnect
                    synchronized (this) {
                        LogUtil.i(TAG, "retry connect after " + mConfig.reconnectTimeout + " secs ");
                        try {
                            // reconnectTimeout is in seconds and wait takes milliseconds, so 10
                            // becomes 10000.
                            this.wait(mConfig.reconnectTimeout * 1000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
            LogUtil.i(TAG, Thread.currentThread().getName() + " thread " + mThreadNumber + " exited as quited");
        }
    }

    /**
     * Performs one connection on the calling read thread and returns only when it ends, whether by
     * connect failure, read error or the socket being closed by disconnect.
     */
    private void doConnect(String host, int port) {
        OutputStream os = null;
        InputStream is = null;
        try {
            LogUtil.i(TAG, "Start connect to " + host + ":" + port + "...");
            mConnectStatus = Connecting;
            mListener.onConnectStatus(this, mConnectStatus);
            // Blocks until connected. A failure here jumps to the catch blocks and the finally
            // still reports DisConnected, so the listener sees Connecting, then DisConnected.
            mSocket = new Socket(host, port);
            mSocket.setTcpNoDelay(true);
            os = mSocket.getOutputStream();
            is = mSocket.getInputStream();

            synchronized (mSendItems) {
                // Discards items queued before this connection existed.
                mSendItems.clear();
            }
            LogUtil.i(TAG, "Connect to " + host + ":" + port + " OK!");
            // 监听者连上时发的首个请求排在其他线程的数据之前
            synchronized (mSendItems) {
                // Works because the lock is reentrant: sendMsg calls made inside the callback
                // enter it, while other threads' doSendMsg calls wait until the callback returns.
                // The status is set first so those inner sendMsg calls are accepted.
                mConnectStatus = Connected;
                mListener.onConnectStatus(this, mConnectStatus);
            }
            final OutputStream outputForSend = os;
            // The send thread ends when sendLoop sees the quit flag or a null socket, or when a
            // write fails. Its finally calls disconnect(false), which closes the socket so the
            // blocked recvLoop below throws; this attempt then ends without the quit flag set,
            // which leads to a reconnect.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendLoop(outputForSend, host, port);
                    } catch (SocketException e) {
                        if (mSocket != null)
                            e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        disconnect(false);
                    }
                    LogUtil.i(TAG, Thread.currentThread().getName() + " thread exited");
                }
            }, "808Send").start();
            // Blocks on this thread until a read throws or the quit flag is seen.
            recvLoop(is);
        } catch (SocketException e) {
            if (mConnectStatus <= Connected || mSocket != null)
                LogUtil.w(TAG, "socket error" + e);
        } catch (Exception e) {
            LogUtil.w(TAG, "recvError" + e);
            e.printStackTrace();
        } finally {
            // Runs on every exit path. Closing under this lock matches disconnect, which also
            // swaps mSocket under it.
            mConnectStatus = DisConnected;
            synchronized (this) {
                QuietCloser.close(mSocket, is, os);
                mSocket = null;
            }
            mListener.onConnectStatus(this, mConnectStatus);
        }
    }

    /**
     * Each pass waits up to 250 ms, or until notified, before taking the oldest item, so items go
     * out one per wakeup in FIFO order. A write error propagates to the send thread, which then
     * disconnects.
     */
    private void sendLoop(OutputStream os, String host, int port)
            throws IOException {
        // mSocket becoming null, set by disconnect or by doConnect's cleanup, stops the loop.
        while (!mQuit && mSocket != null) {
            SendItem item;
            synchronized (mSendItems) {
                try {
                    mSendItems.wait(250); // 用0.25秒来检测一下
                } catch (InterruptedException ignored) {
                }
                if (mSendItems.isEmpty()) {
                    item = null;
                } else {
                    item = mSendItems.remove(0);
                }

            }
            if (item == null) {
                continue;
            }
            os.write(item.data);
            os.flush();
        }
    }

    /**
     * Bytes held between unPack calls: an incomplete video packet, or unmatched bytes kept from
     * the found header index.
     */
    private byte[] tempData;

    /**
     * Reassembles raw video packets. Bytes left from the previous call are prepended, and one
     * packet is cut out when a full one is present. That packet is dispatched as recvLoop does,
     * and any remainder is handled by calling again with an empty array.
     */
    private void unPack(byte[] recvData) {
        byte[] data;

        if (tempData != null) {
            LogUtils.d("tempData:" + tempData.length);
            data = new byte[recvData.length + tempData.length];
            System.arraycopy(tempData, 0, data, 0, tempData.length);
            System.arraycopy(recvData, 0, data, tempData.length, recvData.length);
        } else {
            data = new byte[recvData.length];
            System.arraycopy(recvData, 0, data, 0, recvData.length);
        }

        tempData = null;
        byte[] realData = null;
        /**
         * 分包粘包
         */
        if (data.length > 13 && (data[0] & 0xff) == 253 && (data[1] & 0xff) == 253 && (data[2] & 0xff) == 15 && (data[3] & 0xff) == 0x00) {
            // The packet header is FD FD 0F 00, bytes 10 to 13 give the body size, and the whole
            // packet is that size plus 16 bytes.
            int dataSize = FormatUtil.byteToInt(data[10], data[11], data[12], data[13]);
            // The lower bound keeps the packet at least 37 bytes, the minimum the field reads
            // below need; the upper bound keeps size + 16 from overflowing.
            if (dataSize < 37 - 16 || dataSize > Integer.MAX_VALUE - 16) {
                LogUtil.w(TAG, "invalid video packet size:" + dataSize);
                return;
            }
            // With a size of 100 the packet is 116 bytes. If 150 bytes are buffered, 116 are
            // dispatched and the other 34 stay in tempData. If only 80 are buffered, all 80 are
            // kept and nothing is dispatched.
            int length = dataSize + 16;
            if (length > data.length) {
                tempData = new byte[data.length];
                System.arraycopy(data, 0, tempData, 0, data.length);
                return;
            } else if (length < data.length) {//粘包
                realData = new byte[dataSize + 16];
                tempData = new byte[data.length - realData.length];
                System.arraycopy(data, 0, realData, 0, realData.length);
                System.arraycopy(data, realData.length, tempData, 0, data.length - realData.length);
            } else if (length == data.length) {//完整包
                realData = new byte[dataSize + 16];
                System.arraycopy(data, 0, realData, 0, data.length);
            }

            if (realData != null) {
                int channel = FormatUtil.byteToInt(realData[14]);
                final int dataType = FormatUtil.byteToInt(realData[15]);
                int videoType = FormatUtil.byteToInt(realData[16]);
                int videoResolution = FormatUtil.byteToInt(realData[17]);
                int videoCode = FormatUtil.byteToInt(realData[18]);
                int timeStamp = (int) (FormatUtil.byteToLong(Arrays.copyOfRange(realData, 19, 27)) / 1000);
                long timeStampReal = FormatUtil.byteToLong(Arrays.copyOfRange(data, 27, 35));
                // The payload runs from offset 35 and excludes the packet's last two bytes, so a
                // 116-byte packet yields 79 payload bytes.
                byte[] videoByte = new byte[realData.length - 37];
                System.arraycopy(realData, 35, videoByte, 0, realData.length - 37);
                // For channels above 127 the timestamp in seconds takes the channel's place in
                // onVideo.
                if (channel > 127) {
                    if (dataType == 3) {
                        // Strips the 4-byte audio header only when its word count matches. A
                        // header count of 80 with 164 payload bytes gives 4 + 160 = 164, so 160
                        // bytes are passed on.
                        short fLen = audioWords(videoByte);
                        if (4 + fLen * 2 == videoByte.length) {
                            byte[] tempByte = subBytes(videoByte, 4, videoByte.length - 4);
                            mListener.onVideo(tempByte, timeStamp, dataType, videoType);
                        } else {
                            mListener.onVideo(videoByte, timeStamp, dataType, videoType);
                        }
                    } else if (dataType == 5) {
                        short fLen = audioWords(videoByte);
                        if (4 + fLen * 2 == videoByte.length) {
                            byte[] tempByte = subBytes(videoByte, 4, videoByte.length - 4);
                            mListener.onVoice(tempByte, videoType);
                        } else {
                            mListener.onVoice(videoByte, videoType);
                        }
                    } else {
                        mListener.onVideo(videoByte, timeStamp, dataType, videoType);
                    }
                } else {
                    if (dataType == 3) {
                        short fLen = audioWords(videoByte);
                        if (4 + fLen * 2 == videoByte.length) {
                            byte[] tempByte = subBytes(videoByte, 4, videoByte.length - 4);
                            mListener.onVideo(tempByte, channel, dataType, videoType);
                        } else {
                            mListener.onVideo(videoByte, channel, dataType, videoType);
                        }
                    } else if (dataType == 5) {
                        short fLen = audioWords(videoByte);
                        if (4 + fLen * 2 == videoByte.length) {
                            byte[] tempByte = subBytes(videoByte, 4, videoByte.length - 4);
                            mListener.onVoice(tempByte, videoType);
                        } else {
                            mListener.onVoice(videoByte, videoType);
                        }
                    } else {
                        mListener.onVideo(videoByte, channel, dataType, videoType);
                    }
                }
                // Processes a joined packet left over right away, instead of waiting for more
                // input.
                if (tempData != null) unPack(new byte[0]);
            }
        } else {
            // Data that does not start with a full header is kept from the index
            // FormatUtil.headIndex returns. When that index is past 0, the kept bytes are examined
            // again at once.
            int start = FormatUtil.headIndex(data);
            tempData = new byte[data.length - start];
            System.arraycopy(data, start, tempData, 0, data.length - start);
            if (start > 0) unPack(new byte[0]);
        }
    }

    /**
     * 音频头 00 01 长度 00 中的长度(字, 低字节在前)；不足 4 字节时为 0
     */
    private static short audioWords(byte[] videoByte) {
        return (short) (videoByte.length > 3 ? (videoByte[2] & 0xff) + ((videoByte[3] & 0xff) << 8) : 0);
    }

    /**
     * Callers pass from 4 and length - 4 to drop the audio header.
     */
    private byte[] subBytes(byte[] videoByte, int from, int length) {
        byte[] tempByte = new byte[length];
        System.arraycopy(videoByte, from, tempByte, 0, length);
        return tempByte;
    }

    /**
     * Reads whole messages from the buffered stream until the quit flag is set. isVideo decides
     * whether each message is decoded as a VideoResp and dispatched to onVideo or onVoice, or as a
     * CommandResp whose non-empty text goes to onData. Exceptions from decoding leave the loop and
     * end the connection in doConnect.
     */
    private void recvLoop(InputStream is) throws Exception {
        BufferedInputStream bis = new BufferedInputStream(is);
        Decoder decoder = new Decoder();
        CommDecoder commDecoder = new CommDecoder();
        while (!mQuit) {
            if (mConfig.isVideo) {
                BaseMsg m = decoder.decodeMsg(bis);

                VideoResp videoResp = new VideoResp(m);
                // Empty payloads are skipped; the branches below apply the same channel, data type
                // and audio-header rules as unPack.
                if (videoResp.videoByte.length > 0) {
                    if (videoResp.channel > 127) {
                        if (videoResp.dataType == 3) {
                            short fLen = audioWords(videoResp.videoByte);
                            if (4 + fLen * 2 == videoResp.videoByte.length) {
                                byte[] tempByte = subBytes(videoResp.videoByte, 4, videoResp.videoByte.length - 4);
                                mListener.onVideo(tempByte, videoResp.timestamp, videoResp.dataType, videoResp.encodeFormat);
                            } else {
                                mListener.onVideo(videoResp.videoByte, videoResp.timestamp, videoResp.dataType, videoResp.encodeFormat);
                            }
                        } else if (videoResp.dataType == 5) {
                            short fLen = audioWords(videoResp.videoByte);
                            if (4 + fLen * 2 == videoResp.videoByte.length) {
                                byte[] tempByte = subBytes(videoResp.videoByte, 4, videoResp.videoByte.length - 4);
                                mListener.onVoice(tempByte, videoResp.encodeFormat);
                            } else {
                                mListener.onVoice(videoResp.videoByte, videoResp.encodeFormat);
                            }
                        } else {
                            mListener.onVideo(videoResp.videoByte, videoResp.timestamp, videoResp.dataType, videoResp.encodeFormat);
                        }
                    } else {
                        if (videoResp.dataType == 3) {
                            short fLen = audioWords(videoResp.videoByte);
                            if (4 + fLen * 2 == videoResp.videoByte.length) {
                                byte[] tempByte = subBytes(videoResp.videoByte, 4, videoResp.videoByte.length - 4);
                                mListener.onVideo(tempByte, videoResp.channel, videoResp.dataType, videoResp.encodeFormat);
                            } else {
                                mListener.onVideo(videoResp.videoByte, videoResp.channel, videoResp.dataType, videoResp.encodeFormat);
                            }
                        } else if (videoResp.dataType == 5) {
                            short fLen = audioWords(videoResp.videoByte);
                            if (4 + fLen * 2 == videoResp.videoByte.length) {
                                byte[] tempByte = subBytes(videoResp.videoByte, 4, videoResp.videoByte.length - 4);
                                mListener.onVoice(tempByte, videoResp.encodeFormat);
                            } else {
                                mListener.onVoice(videoResp.videoByte, videoResp.encodeFormat);
                            }
                        } else {
                            mListener.onVideo(videoResp.videoByte, videoResp.channel, videoResp.dataType, videoResp.encodeFormat);
                        }
                    }
                }
            } else {
                BaseMsg m = commDecoder.decodeMsg(bis);

                CommandResp commandResp = new CommandResp(m);
                if (commandResp.commandStr.length() > 0) {
                    mListener.onData(commandResp.commandStr);
                }
            }
        }
    }

    /**
     * With bQuit true the read thread also stops for good; with false only the current connection
     * drops, and the read thread reconnects after its delay. Closing the socket makes the blocked
     * read in recvLoop throw, and the null mSocket ends sendLoop.
     */
    private void disconnect(boolean bQuit) {
        LogUtil.i(TAG, "disconnect :" + bQuit);
        synchronized (this) {
            if (bQuit) {
                mQuit = true;
                if (mReadThread != null) {
                    mReadThread.quit();
                    mReadThread = null;
                }
            }
            // Partial packets from the old connection must not be joined to bytes of the next one.
            tempData = null;
            commandTempData = null;
            Socket s = mSocket;
            mSocket = null;
            QuietCloser.close(s);
            notifyAll();
        }
        synchronized (mSendItems) {
            // 清理当前队列，通知线程
            mSendItems.clear();
            // Wakes sendLoop from its wait so it sees the null socket without waiting out the 250
            // ms.
            mSendItems.notifyAll();
        }
    }

    /**
     * Splits text holding several JSON objects back to back at each "}{" and restores the braces
     * the split removed. "{a}{b}{c}" splits into "{a", "b" and "c}", which become "{a}", "{b}" and
     * "{c}", and each is passed to onData.
     */
    private void splitString(String result) {
        if (!result.contains("}{")) {
            mListener.onData(result);
        } else {
            String[] resultStrings = result.split("\\}\\{");
            for (int i = 0; i < resultStrings.length; i++) {
                String resultString = resultStrings[i];
                if (i == 0) {
                    resultString = resultString + "}";
                } else if (i == resultStrings.length - 1) {
                    resultString = "{" + resultString;
                } else {
                    resultString = "{" + resultString + "}";
                }
                mListener.onData(resultString);
            }
        }
    }

    /**
     * Bytes held between splitByte calls for command packets, in the same way tempData is for
     * video; cleared by disconnect.
     */
    private byte[] commandTempData;

    /**
     * Command packets start FD FD, carry a two-byte body size at bytes 9 and 10, and total that
     * size plus 13 bytes. The body starts at offset 11, so a size of 20 gives a 33-byte packet
     * with body bytes 11 to 30. The body becomes a String in the platform default charset, and
     * leftovers work as in unPack.
     */
    private void splitByte(byte[] result) {
        if (result == null) return;

        byte[] data;
        if (commandTempData != null) {
            data = new byte[result.length + commandTempData.length];
            System.arraycopy(commandTempData, 0, data, 0, commandTempData.length);
            System.arraycopy(result, 0, data, commandTempData.length, result.length);
        } else {
            data = new byte[result.length];
            System.arraycopy(result, 0, data, 0, result.length);
        }

        commandTempData = null;
        byte[] realData = null;
        /**
         * 分包粘包
         */
        if (data.length > 10 && (data[0] & 0xff) == 253 && (data[1] & 0xff) == 253) {
            int dataSize = FormatUtil.byteToInt(data[9], data[10]);
            // Rejects a size that would be negative or make size + 13 overflow.
            if (dataSize < 0 || dataSize > Integer.MAX_VALUE - 13) {
                LogUtil.w(TAG, "invalid command packet size:" + dataSize);
                return;
            }
            int length = dataSize + 13;
            if (length > data.length) {
                commandTempData = new byte[data.length];
                System.arraycopy(data, 0, commandTempData, 0, data.length);
                return;
            } else if (length < data.length) {//粘包
                realData = new byte[dataSize + 13];
                commandTempData = new byte[data.length - realData.length];
                System.arraycopy(data, 0, realData, 0, realData.length);
                System.arraycopy(data, realData.length, commandTempData, 0, data.length - realData.length);
            } else if (length == data.length) {//完整包
                realData = new byte[dataSize + 13];
                System.arraycopy(data, 0, realData, 0, data.length);
            }

            if (realData != null) {
                byte[] body = new byte[dataSize];
                System.arraycopy(realData, 11, body, 0, dataSize);

                final String json = new String(body);
                mListener.onData(json);
                if (commandTempData != null) LogUtils.d("剩余数据量:" + commandTempData.length);
                LogUtils.i("接收到数据:" + json);
                // Handles a joined second packet immediately.
                if (commandTempData != null) splitByte(new byte[0]);
            }
        } else {
            int start = FormatUtil.headIndex(data);
            commandTempData = new byte[data.length - start];
            System.arraycopy(data, start, commandTempData, 0, data.length - start);
            if (start > 0) splitByte(new byte[0]);
        }
    }

    private Configuration mConfig;
    private Listener mListener;
    private int mMsgSequence = 1;
    /**
     * Starts true so the first connect passes its check. stop sets it, and the read thread,
     * sendLoop and recvLoop read it to end.
     */
    private boolean mQuit = true;

    /**
     * Holds one of DisConnected, Connecting or Connected; only doConnect changes it.
     */
    int mConnectStatus = DisConnected;
    /**
     * Send queue, which is also the monitor that sendLoop waits on and that doSendMsg and
     * disconnect notify.
     */
    private final ArrayList<SendItem> mSendItems = new ArrayList<>();

    private ReadThread mReadThread;

    /**
     * Shared by the read and send threads; a null value tells sendLoop to stop.
     */
    private Socket mSocket;
}
