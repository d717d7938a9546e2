/*
 * Runs DatabaseManager.open on a background executor and relays OPEN and BUSY changes to the
 * StateListener through a Handler created in the constructor. That Handler uses the constructing
 * thread's Looper, so listener calls arrive on that thread. A missing executor is replaced by a
 * new single-thread executor.
 */
package com.dormedex.common.db;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract public class AsyncDbController<T> extends DatabaseManager<T> {

	private Handler handler;
	private ExecutorService executor;

	public AsyncDbController(ExecutorService executor) {
		initHandler();
		if(executor != null) {
			this.executor = executor;
		} else {
			initExecutor();
		}
	}
	
	public AsyncDbController() {
		initHandler();
		initExecutor();
	}

	private void initExecutor() {
		if(executor == null) {
			executor = Executors.newSingleThreadExecutor();
			// The first task on a newly created single-thread executor raises that worker's
			// priority; later tasks run on the same thread.
			execute(new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				}
			});
		}
	}

	// forwards OPEN and BUSY state changes to the listener
	private void initHandler() {
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// The message code is the state's ordinal; states other than OPEN and BUSY are
				// left unhandled.
				if(msg.what == Database.State.OPEN.ordinal()) {
					StateListener flistener = listener;
					if(flistener != null) {
						flistener.onStateChanged(Database.State.OPEN, (String)msg.obj);
					}
					return true;
				} else if(msg.what == Database.State.BUSY.ordinal()) {
					StateListener flistener = listener;
					if(flistener != null) {
						flistener.onStateChanged(Database.State.BUSY, (String)msg.obj);
					}
					return true;
				}
				return false;
			}
		});
	}

	@Override
	synchronized public void setState(Database.State state) {
		// The manager's current message text travels as msg.obj.
		handler.obtainMessage(state.ordinal(), 0, 0, message).sendToTarget();
	}

	final public void runWhenOpen(final Runnable run) {
		// Returns without running anything if no database has been set.
		if(getDatabase() == null) return;
		final Handler h = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if(msg.what == Database.State.OPEN.ordinal()) {
					run.run();
					return true;
				} else {
					throw new RuntimeException("Database is not ready. Message was: " + msg.what);
				}
			}
		});
		// On a single-thread executor this runs after any earlier queued open, then posts the
		// database state to a handler on the caller's thread, which runs the task only for OPEN.
		this.execute(new Runnable() {
			@Override
			public void run() {
				h.sendEmptyMessage(getDatabase().getState().ordinal());
			}
		});
	}

	public void execute(Runnable run) {
		executor.execute(run);
	}

	@Override
	synchronized public void open() {
		// Returns at once; the inherited synchronous open runs later on the executor.
		this.execute(new Runnable() {
			@Override
			public void run() {
				AsyncDbController.super.open();
			}
		});
	}
}
