/*
 * Handler that, while paused, keeps copies of the messages its subclass chooses to queue and drops
 * the rest. flushQueue unpauses and resends the kept messages in arrival order.
 */
package com.nortalix.bsplayeran;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

public abstract class PausableHandler extends Handler {

	private boolean paused;
	final Vector<Message> queue = new Vector<Message>();

	protected abstract boolean shouldQueue(Message msg);

	protected abstract void handleNow(Message msg);

	public final void flushQueue() {
		paused=false;
		while( queue.size() > 0) {
			Message m = queue.elementAt(0);
			queue.removeElementAt(0);
			sendMessage(m);
		}
	}

	public final void pause() {
		paused = true;
	}

	@Override public final void handleMessage(Message msg) {
		if (paused) {
			if (shouldQueue(msg)) {
				// A copy is needed because the looper recycles msg once handleMessage returns.
				Message clonedMessage = new Message();
				clonedMessage.copyFrom(msg);
				queue.add(clonedMessage);
			}
		} else {
			handleNow(msg);
		}
	}
}
