package net.talveren.asdk.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Semaphore;

/**
 * Thread that runs its own Looper and exposes a Handler for its message queue. The handler is
 * available once the thread has prepared its Looper.
 */
public class LooperThread extends Thread {

	private static final String logTag = "LooperThread";
	private volatile Handler handler = null;
	// Held from construction until run() has created the handler
	private final Semaphore ready = new Semaphore(1);

	public LooperThread() {
		super();
		try {
			// The semaphore's one permit is taken here so getHandler and startAndGetHandler block
			// until run() releases it; if interrupted, the permit stays free and they may return
			// null.
			ready.acquire();
		} catch (InterruptedException e) {
			Logger.error(logTag, e);
		}
	}

	public LooperThread(String name) {
		super(name);
		try {
			ready.acquire();
		} catch (InterruptedException e) {
			Logger.error(logTag, e);
		}
	}

	public Handler getHandler() {
		if (handler == null) {
			try {
				// Acquire then release only waits for run() to publish the handler, leaving the
				// permit free for every later caller.
				ready.acquire();
				ready.release();
			} catch (InterruptedException e) {
				Logger.error(logTag, e);
			}
		}
		return handler;
	}

	protected void handleMessage(Message msg) {
	}

	public Handler startAndGetHandler() {
		// Calling this twice throws, as Thread.start() does on a thread already started.
		super.start();
		if (handler == null) {
			try {
				ready.acquire();
				ready.release();
			} catch (InterruptedException e) {
				Logger.error(logTag, e);
			}
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				LooperThread.this.handleMessage(msg);
			}

		};
		// Released only after the handler is assigned, so a caller that wakes here always sees a
		// non-null handler.
		ready.release();
		// Blocks for the thread's lifetime, dispatching queued messages to handleMessage.
		Looper.loop();
	}
}
