/*
 * Serializes outgoing frames. addData queues a frame from any thread; the thread's run loop takes
 * frames one at a time, posts messages for each to the handler and then blocks on a semaphore.
 * onResult releases the semaphore so the next frame can go, and while the loop waits,
 * sendReceiveCommand can post the same frame again. cancel ends the loop by waking whichever
 * blocking call it is in.
 */
package com.belvinor.bluetooth;

import android.os.Handler;

import com.belvinor.bluetooth.utils.DebugLog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Sends queued frames one at a time through the helper's handler (3 clear the receive buffer, 2
 * write, 5 arm the reply timer) and waits for onResult before sending the next.
 */
public class BydSender extends Thread {
    private static final String LOG_TAG = "[BydSender]";

    private final Handler handler;
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    /**
     * Starts with no permits, so acquire blocks until onResult adds one; each onResult call adds
     * exactly one permit.
     */
    private final Semaphore replied = new Semaphore(0);
    /**
     * Volatile because sendReceiveCommand reads it on other threads; it is null between frames, so
     * a resend then does nothing.
     */
    private volatile byte[] waitingFrame;
    private volatile boolean running = true;

    public BydSender(Handler handler) {
        this.handler = handler;
    }

    public void addData(byte[] data) {
        // The queue is unbounded, so offer never refuses; the array is queued as is, so the caller
        // must not change it afterwards.
        queue.offer(data);
    }

    @Override
    public void run() {
        while (running) {
            try {
                byte[] frame = queue.take();
                // A reply or failure left over from an earlier frame must not release this one.
                replied.drainPermits();
                waitingFrame = frame;
                handler.obtainMessage(3).sendToTarget();
                handler.obtainMessage(2, frame).sendToTarget();
                handler.obtainMessage(5).sendToTarget();
                // Blocks until onResult releases a permit; later frames stay in the queue
                // meanwhile.
                replied.acquire();
                waitingFrame = null;
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * A reply came (true) or the write failed (false); either way the next frame may go.
     */
    public void onResult(boolean success) {
        DebugLog.log(LOG_TAG, "result " + success);
        replied.release();
    }

    /**
     * Writes the frame that still waits for its reply again; clearBuffer also drops what was
     * received of a reply so far.
     */
    public void sendReceiveCommand(boolean clearBuffer) {
        // Read once into a local, so the run loop clearing the field between the check and the
        // write can't turn it into null.
        byte[] frame = waitingFrame;
        if (frame == null) {
            return;
        }
        if (clearBuffer) {
            handler.obtainMessage(3).sendToTarget();
        }
        handler.obtainMessage(2, frame).sendToTarget();
    }

    public void cancel() {
        // Setting running alone wouldn't wake a thread blocked in take or acquire; the interrupt
        // does, and run returns.
        running = false;
        interrupt();
    }
}
