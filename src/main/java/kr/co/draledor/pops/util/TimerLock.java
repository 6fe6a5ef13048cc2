/*
 * A thread-safe boolean lock that can be held indefinitely, held until a timer fires, or cleared.
 * Each timed lock is tagged with a nanoTime uid, so a timer task left from an earlier call cannot
 * clear a lock taken later.
 */
package kr.co.draledor.pops.util;

import java.util.Timer;
import java.util.TimerTask;

public class TimerLock {
	private boolean mIsLock = false;
	private Timer mTimer;
	private long mTaskUid = -1;

	public TimerLock() {
		super();
	}

	public TimerLock(boolean lock) {
		mIsLock = lock;
		mTaskUid = -1;
	}

	synchronized public void setLock() {
		if(mTimer != null)
			mTimer.cancel();
		mTimer = null;
		mIsLock = true;
		mTaskUid = -1;
	}

	synchronized  public void setKeepLock(long delay) {
		if(mTimer != null)
			mTimer.cancel();
		mTimer = new Timer();
		try {
			mIsLock = true;
			mTaskUid = System.nanoTime();
			mTimer.schedule(new LockTimerTask(mTaskUid), delay);
		}catch (Exception e) {
			mTimer = null;
			unLock();
		}
	}

	synchronized public void unLock() {
		if(mTimer != null)
			mTimer.cancel();
		mTimer = null;
		mIsLock = false;
		mTaskUid = -1;
	}

	synchronized private void unLockFromTask(long uid){
		// Only a task whose uid still matches clears the lock. setLock and unLock reset the uid to
		// -1, so a pending older task then does nothing.
		if(mTaskUid == uid){
			if(mTimer != null)
				mTimer.cancel();
			mTimer = null;
			mIsLock = false;
		}
	}

	synchronized public boolean isLock() {
		return mIsLock;
	}

	class LockTimerTask extends TimerTask{
		private long mUid = -1;

		public LockTimerTask(long id){
			super();
			mUid = id;
		}

		@Override
		public void run() {
			unLockFromTask(mUid);
		}
	}
}
