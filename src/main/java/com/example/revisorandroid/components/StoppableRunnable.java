package com.example.revisorandroid.components;

/** A Runnable, posted to a Handler, whose work runs until stop() is called. */
public abstract class StoppableRunnable implements Runnable {
	private volatile boolean stopped = false;

	public abstract void stoppableRun();

	public void stop() {
		stopped = true;
	}

	@Override
	public final void run() {
		if (!stopped)
			stoppableRun();
	}
}
