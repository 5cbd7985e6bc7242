/*
 * Two threads meet here. addDataBuffer, called with each notification chunk, appends it to a
 * buffer and cuts every complete frame into a queue, while the thread's run loop takes frames from
 * that queue and posts them to the handler in order. Bytes of an unfinished frame stay buffered
 * across calls until a later chunk completes them or dataClear drops them. addDataBuffer and
 * dataClear are synchronized on the instance, so a clear can't land in the middle of parsing.
 */
package com.belvinor.bluetooth;

import android.os.Handler;

import com.belvinor.bluetooth.utils.DebugLog;
import com.belvinor.bluetooth.utils.HexUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Rebuilds whole frames from notification chunks and hands each one to the helper's handler as
 * message 1. A frame is CommandBuilder's 8-byte header, whose bytes 2-3 give the payload length,
 * then the payload; a frame may span several chunks and one chunk may hold several frames.
 */
public class ECELLReceiveCommand extends Thread {
    private static final String LOG_TAG = "[ReceiveCommand]";
    private static final int HEADER_LENGTH = 8;

    /**
     * The bytes of a frame still being received; received turns true when a whole frame came.
     */
    public static class DataBuffer {
        /**
         * Volatile because it is read on other threads; it stays true after the first complete
         * frame until dataClear resets it.
         */
        public volatile boolean received;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    private final Handler handler;
    private final DataBuffer dataBuffer = new DataBuffer();
    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private volatile boolean running = true;

    public ECELLReceiveCommand(Handler handler) {
        this.handler = handler;
    }

    /**
     * Returns true when the chunk completed at least one frame.
     */
    public synchronized boolean addDataBuffer(byte[] chunk, UUID service) {
        // A null or empty chunk leaves both the buffer and the received flag untouched.
        if (chunk == null || chunk.length == 0) {
            return false;
        }
        DebugLog.debug(LOG_TAG, service + " <- " + HexUtil.encodeHexStr(chunk));
        dataBuffer.bytes.write(chunk, 0, chunk.length);
        byte[] all = dataBuffer.bytes.toByteArray();
        int start = 0;
        boolean complete = false;
        while (all.length - start >= HEADER_LENGTH) {
            // Bytes 2-3 give the payload length, big-endian. Example: 0x01 0x04 gives 260, so the
            // frame is 268 bytes, and a 20-byte first chunk breaks out at the next check and waits
            // in the buffer.
            int frameLength = HEADER_LENGTH + ((all[start + 2] & 0xFF) << 8 | all[start + 3] & 0xFF);
            if (all.length - start < frameLength) {
                break;
            }
            frames.offer(Arrays.copyOfRange(all, start, start + frameLength));
            start += frameLength;
            complete = true;
        }
        // Only the unparsed tail is kept, so frames that were already queued are not cut out again
        // on the next chunk.
        dataBuffer.bytes.reset();
        dataBuffer.bytes.write(all, start, all.length - start);
        if (complete) {
            dataBuffer.received = true;
        }
        return complete;
    }

    public DataBuffer getDataBuffer() {
        return dataBuffer;
    }

    public synchronized void dataClear() {
        dataBuffer.received = false;
        dataBuffer.bytes.reset();
    }

    @Override
    public void run() {
        while (running) {
            try {
                // take blocks until a frame is queued; frames reach the handler in the order they
                // were completed.
                handler.obtainMessage(1, frames.take()).sendToTarget();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void cancel() {
        running = false;
        interrupt();
    }
}
