/*
 * Captures the audio output's FFT through Android's Visualizer on a worker thread and turns each
 * frame into an energy level and 26 bar heights, both limited to 0..12. It hands these to
 * registered observers along with the display type. The outer class is a synchronized controller:
 * enable creates a worker without starting it, play starts, resumes or re-creates it, and pause
 * suspends it. Stop, disable and release cancel the worker and wait for it to end. Controller and
 * worker share one SoundVisualizerState holder, which the worker moves through INIT, PLAY, PAUSE
 * and STOP, notifying observers of each change; the controller reads that holder to decide what
 * play and pause do.
 */
package kr.co.draledor.pops.service;

import android.media.audiofx.Visualizer;
import android.util.Log;

import java.util.ArrayList;

public class LEDSoundVisualizer {

    public static final String TAG = "LEDSoundVisualizer";

    public static final int DISPLAY_TYPE_SPECTRUM_BAR_WITH_ANIMATION = 0x01;
    public static final int DISPLAY_TYPE_SQUARE_ANIMATION = 0x02;

    /**
     * The worker iterates this list when dispatching. release empties it, so observers must
     * register again after stop or release.
     */
    private ArrayList<SoundVisualizerObserver> mSoundVisualizerObserverList;
    /**
     * Single mutable holder, written by the worker and read by the controller's is* checks; it
     * stays NONE only until the first worker is constructed.
     */
    private SoundVisualizerState mSoundVisualizerState = new SoundVisualizerState();
    private SoundVisualizerThread mSoundVisualizerThread;

    /**
     * Kept here so a worker created later starts with the current type; setVisualizerType also
     * forwards it to a live worker.
     */
    private int mVisualizerType;
    private boolean mIsEnable;

    LEDSoundVisualizer(int nSoundVisualerType) {
        mVisualizerType = nSoundVisualerType;
        mSoundVisualizerState.state = SoundVisualizerState.NONE;
        mSoundVisualizerObserverList = new ArrayList<SoundVisualizerObserver>();
    }


    /**
     * 비주얼라이저 상태를 전달받는 Observer를 등록한다.
     *
     * @param observer
     */
    public synchronized void registerSoundVisualizerObserver(SoundVisualizerObserver observer) {
        // Duplicate registrations are ignored, so each observer gets one call per event.
        if (!mSoundVisualizerObserverList.contains(observer)) {
            mSoundVisualizerObserverList.add(observer);
        }
    }

    /**
     * 비주얼라이저 상태를 전달받는 Observer를 해제한다.
     *
     * @param observer
     */
    public synchronized void unregisterSoundVisualizerObserver(SoundVisualizerObserver observer) {
        try {
            mSoundVisualizerObserverList.remove(observer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 비주얼라이저를 활성화 시킨다.
     *
     * @return 활성화 성공 유무
     */
    public synchronized boolean enable() {
        // A second enable only logs. Both paths return true, so the result does not report whether
        // anything changed.
        if (mIsEnable) {
            Log.e(TAG, "Aleady enable");
        } else {
            if (mSoundVisualizerThread == null) {
                // The worker is built but not started; constructing it sets the shared state to
                // INIT, which is what lets play() start it.
                mSoundVisualizerThread = new SoundVisualizerThread(mVisualizerType);
            }

            mIsEnable = true;
        }

        return true;
    }

    /**
     * 비주얼라이저를 비활성화 시킨다.
     */
    public synchronized void disable() {
        if (!mIsEnable) {
            Log.e(TAG, "Aleady disable");
        }

        // cancel raises the stop flag and wakes a paused worker. join then blocks the caller,
        // which still holds this object's lock, until run() has finished and released its
        // Visualizer.
        if (mSoundVisualizerThread != null && mSoundVisualizerThread.isAlive()) {
            mSoundVisualizerThread.cancel();

            try {
                mSoundVisualizerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Dropping the worker makes the next enable build a fresh one, since a finished Thread
        // cannot be started again.
        mSoundVisualizerThread = null;
        mIsEnable = false;
    }

    /**
     * 비주얼라이저 활성화 유무를 반환한다.
     *
     * @return 활성화 성공 유무
     */
    public synchronized boolean isEnabled() {
        return mIsEnable;
    }

    /**
     * 비주얼라이저를 해제 시킨다.
     */
    public synchronized void release() {
        // Same shutdown as disable, followed by removal of all observers.
        if (mSoundVisualizerThread != null && mSoundVisualizerThread.isAlive()) {
            mSoundVisualizerThread.cancel();

            try {
                mSoundVisualizerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mIsEnable = false;
        mSoundVisualizerThread = null;
        mSoundVisualizerObserverList.clear();
    }

    public int getSoundVisualizerState() {
        return mSoundVisualizerState.state;
    }

    /**
     * 비주얼라이저 디스플레이 타입을 설정한다.
     *
     * @param nVisualizerType
     */
    public synchronized void setVisualizerType(int nVisualizerType) {
        mVisualizerType = nVisualizerType;

        // The worker passes its own copy of the type with every data dispatch, so a change applies
        // from the next frame sent.
        if (mSoundVisualizerThread != null) {
            mSoundVisualizerThread.setVisualizerType(nVisualizerType);
        }
    }


    public boolean isReady() {
        return mSoundVisualizerState.state == SoundVisualizerState.INIT;
    }

    public boolean isPlaying() {

        return mSoundVisualizerState.state == SoundVisualizerState.PLAY;
    }

    public boolean isPausing() {

        return mSoundVisualizerState.state == SoundVisualizerState.PAUSE;
    }

    public boolean isStopped() {
        return mSoundVisualizerState.state == SoundVisualizerState.STOP;
    }


    /**
     * 비주얼라이저 동작을 재생 한다.
     */
    public synchronized void play() {
        // Does nothing unless enabled and not already playing. A worker in INIT that has not
        // started is started, and a paused worker is resumed. With no worker, or after the last
        // one reached STOP, a new worker is created and started. stop() clears the enabled flag,
        // so enable must be called again before play has any effect.
        if (mIsEnable && !isPlaying()) {
            if (mSoundVisualizerThread != null && !isStopped()) {
                if (mSoundVisualizerThread != null) {
                    if (isReady() && !mSoundVisualizerThread.isAlive()) {
                        mSoundVisualizerThread.start();
                    } else if (isPausing()) {
                        mSoundVisualizerThread.setPause(false);
                    }
                }
            } else {
                mSoundVisualizerThread = new SoundVisualizerThread(mVisualizerType);
                mSoundVisualizerThread.start();
            }
        }
    }

    /**
     * 비주얼라이저 동작을 일시정지 한다.
     */
    public synchronized void pause() {
        // Only a playing worker is paused; it sees the flag at the top of its next loop pass and
        // then reports PAUSE.
        if (mIsEnable && isPlaying()) {
            if (mSoundVisualizerThread != null && !isStopped()) {
                mSoundVisualizerThread.setPause(true);
            }
        }
    }

    /**
     * 비주얼라이저 동작을 중지 한다.(내부 해제)
     */
    public synchronized void stop() {
        // This is the full release, including clearing observers and the enabled flag; it is
        // skipped when the visualizer is not enabled.
        if (mIsEnable) {
            release();
        }
    }

    /**
     * Owns the Visualizer and runs the capture loop. The controller calls cancel, setPause and
     * setVisualizerType from its own threads while run executes.
     */
    class SoundVisualizerThread extends Thread {
        private Visualizer mVisualizer;
        private byte[] mFftData;
        private int mCaptureSize;
        private int mSampleRate;
        private boolean mIsCancel;
        private boolean mIsPause;
        private int mVisualizerType;
        private int mRetryCount;

        public SoundVisualizerThread(int nVisualizerType, boolean isPause) {
            super();
            setName("SoundVisualizerThread");
            // This runs on the constructing thread, so observers get the INIT notification there
            // rather than on the worker.
            setSoundVisualizerState(SoundVisualizerState.INIT);
            mVisualizerType = nVisualizerType;
            mIsPause = isPause;
        }

        public SoundVisualizerThread(int nVisualizerType) {
            this(nVisualizerType, false);
        }

        /**
         * Number of consecutive failed reads tolerated before the capture loop gives up.
         */
        private final int MAX_RETRY_COUNT = 5;

        private void initVisualizer() {
            // Any earlier instance is released before a new one is made, so a retry never leaves
            // two Visualizers open.
            if (mVisualizer != null) {
                mVisualizer.release();
                mVisualizer = null;
            }

            if (mFftData == null) {
                // Uses the largest supported capture size. The buffer is allocated once and reused
                // across re-creations, so its length stays fixed for the thread's life.
                mCaptureSize = Visualizer.getCaptureSizeRange()[1];
                mFftData = new byte[mCaptureSize];
            }

            // Session 0 attaches to the global output mix. Construction or enabling can throw, and
            // both callers catch that and retry.
            mVisualizer = new Visualizer(0);
            mVisualizer.setEnabled(true);
        }

        private void release() {
            Log.i(TAG, "RELEASE SOUND VISUALIZER");

            if (mVisualizer != null) {
                mVisualizer.release();
                mVisualizer = null;
            }
        }

        @Override
        public void run() {
            // A worker created paused skips PLAY here and reports PAUSE inside the first loop
            // instead.
            if (!mIsPause) {
                setSoundVisualizerState(SoundVisualizerState.PLAY);
            }

            // Start index of the bin used for each of the 26 bars; for an entry k, the bar reads
            // mFftData[k + 2] and mFftData[k + 3].
            int[] freqIndex = new int[26];
            freqIndex[0] = 0;
            freqIndex[1] = 2;
            freqIndex[2] = 4;
            freqIndex[3] = 6;
            freqIndex[4] = 8;
            freqIndex[5] = 10;
            freqIndex[6] = 12;
            freqIndex[7] = 16;
            freqIndex[8] = 20;
            freqIndex[9] = 26;
            freqIndex[10] = 30;
            freqIndex[11] = 40;
            freqIndex[12] = 50;
            freqIndex[13] = 64;
            freqIndex[14] = 80;
            freqIndex[15] = 100;
            freqIndex[16] = 128;
            freqIndex[17] = 160;
            freqIndex[18] = 200;
            freqIndex[19] = 250;
            freqIndex[20] = 316;
            freqIndex[21] = 320;
            freqIndex[22] = 340;
            freqIndex[23] = 384;
            freqIndex[24] = 400;
            freqIndex[25] = 410;

            byte[] freqData = new byte[26];
            // Retries creating the Visualizer every 3 seconds until it succeeds or the worker is
            // cancelled, honouring a pause between attempts.
            while (mVisualizer == null && !mIsCancel) {
                if (mIsPause) {
                    setSoundVisualizerState(SoundVisualizerState.PAUSE);
                    Log.i(TAG, "PAUSE SOUND VISUALIZER");
                    synchronized (this) {
                        try {
                            // The loop re-checks the flags so a spurious wakeup does not resume
                            // early; setPause(false) and cancel both notify this monitor.
                            while (mIsPause && !mIsCancel) {
                                wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        try {
                            // After waking, the worker waits one more second while still holding
                            // the monitor before capturing again.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    Log.i(TAG, "PLAY SOUND VISUALIZER");
                    setSoundVisualizerState(SoundVisualizerState.PLAY);
                }

                try {
                    initVisualizer();
                } catch (Exception e) {
                    Log.e(TAG, "INIT SOUND VISUALIZER FAILED : " + e.getMessage());
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                        e.printStackTrace();
                    }
                }
            }

            int nRes;
            int energy = 0;
            int rfk = 0;
            int ifk = 0;
            float magnitude;
            float dbValue = 0f;
            float dbTop = 0f;
            float top = 0f;

            byte previousData[] = new byte[4];
            boolean isFirst = true;
            // Each pass handles a pending pause and reads one FFT frame. It then sleeps
            // mRefreshTime milliseconds (100 by default), whatever the outcome.
            while (!mIsCancel && mVisualizer != null && mVisualizer.getEnabled()) {
                if (mIsPause) {
                    setSoundVisualizerState(SoundVisualizerState.PAUSE);
                    Log.i(TAG, "PAUSE SOUND VISUALIZER");
                    synchronized (this) {
                        try {
                            while (mIsPause && !mIsCancel) {
                                wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    Log.i(TAG, "PLAY SOUND VISUALIZER");
                    setSoundVisualizerState(SoundVisualizerState.PLAY);
                }


                if (mVisualizer != null && mVisualizer.getEnabled()) {
                    // A return of 0 means success; the buffer then holds bin 0's real part at
                    // index 0 and interleaved real and imaginary pairs from index 2.
                    nRes = mVisualizer.getFft(mFftData);

                    if (nRes == 0) {
                        mRetryCount = 0;
                        boolean isEmpty = true;

                        // Energy adds the squared bin-0 value to the squared magnitude of every
                        // later pair; for example a total of 40,000 gives 40,000 / 5000 = 8. The
                        // quotient is narrowed to byte and then capped at 12.
                        energy = mFftData[0] * mFftData[0];

                        for (int i = 2; i < mFftData.length; i += 2) {
                            rfk = mFftData[i];
                            ifk = mFftData[i + 1];
                            energy += rfk * rfk + ifk * ifk;
                        }
                        energy = (byte) (energy / 5000);

                        if (energy > 12) {
                            energy = 12;
                        }

                        isEmpty = (energy == 0) ? true : false;

                        for (int i = 0; i < freqIndex.length; i++) {
                            // Each bar's magnitude is re² + im², converted to decibels, divided by
                            // 3.7 and rounded up. With both parts at -128 the magnitude is 32,768;
                            // 10·log10 gives about 45.2 dB, and 45.2 / 3.7 ≈ 12.2 rounds up to 13,
                            // which the cap below lowers to 12. A zero magnitude gives -Infinity,
                            // which the byte cast turns into 0.
                            rfk = mFftData[freqIndex[i] + 2];
                            ifk = mFftData[freqIndex[i] + 2 + 1];

                            magnitude = rfk * rfk + ifk * ifk;
                            dbValue = (float) (10.0 * Math.log10(magnitude));

                            if (magnitude > top) {
                                top = magnitude;
                            }

                            if (dbValue > dbTop) {
                                dbTop = dbValue;
                            }

                            freqData[i] = (byte) Math.ceil(dbValue / 3.7);
                        }

                        // Any nonzero bar marks the frame as not empty, even when energy came out
                        // as 0.
                        for (int i = 0; i < freqData.length; i++) {
                            if (freqData[i] > 12) {
                                freqData[i] = 12;
                            }

                            if (freqData[i] != 0) {
                                isEmpty = false;
                            }
                        }

                        // A frame whose first four bytes match the previous frame counts as a
                        // repeat and is not sent. The first changed frame after a repeat, or after
                        // start, is also skipped. Only later changed, non-empty frames reach
                        // observers: frames A, A, B, C send only C.
                        if (previousData[0] == mFftData[0] && previousData[1] == mFftData[1]
                                && previousData[2] == mFftData[2] && previousData[3] == mFftData[3]) {

                            isFirst = true;
                        } else {
                            System.arraycopy(mFftData, 0, previousData, 0, 4);

                            if (!isEmpty && !isFirst) {
                                sendSoundVisualizerData(mVisualizerType, energy, freqData);
                            } else {
                                isFirst = false;
                            }
                        }
                    } else {
                        // Because of the post-increment, five failed reads re-create the
                        // Visualizer and the sixth consecutive failure ends the worker. Any
                        // successful read resets the count. A re-creation that fails leaves no
                        // enabled Visualizer, which also ends the worker.
                        if (mRetryCount++ >= MAX_RETRY_COUNT) {
                            Log.e(TAG, "Invalid Visualizer State!");
                            break;
                        }

                        try {
                            initVisualizer();
                        } catch (Exception e) {
                            Log.e(TAG, "INIT SOUND VISUALIZER FAILED : " + e.getMessage());
                        }
                    }
                }

                try {
                    // The sleep also follows failed reads, so retries are spaced by the refresh
                    // interval.
                    Thread.sleep(mRefreshTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Log.i(TAG, "STOP SOUND VISUALIZER");
            // Reached on cancel, on a missing or disabled Visualizer, or after too many failed
            // reads. STOP makes play() create a new worker.
            setSoundVisualizerState(SoundVisualizerState.STOP);
            // This is the worker's own release, not the controller's, so only the Visualizer is
            // freed and observers stay registered.
            release();
        }

        /**
         * Writes the shared state first, then notifies each observer on the calling thread. An
         * exception from one observer is caught so the rest still get the call.
         */
        private void setSoundVisualizerState(int nState) {
            mSoundVisualizerState.state = nState;

            if (mSoundVisualizerObserverList == null || mSoundVisualizerObserverList.isEmpty()) {
                return;
            }

            int nCount = mSoundVisualizerObserverList.size();
            SoundVisualizerObserver obsever;

            for (int i = 0; i < nCount; i++) {
                try {
                    obsever = mSoundVisualizerObserverList.get(i);
                    if (obsever != null) {
                        obsever.onSoundVisualizerStateChanged(nState);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Observers receive the worker's freqData array itself, which the next frame overwrites,
         * so a listener that keeps the data must copy it.
         */
        private void sendSoundVisualizerData(int type, int energy, byte[] frequencyData) {
            if (mSoundVisualizerObserverList == null || mSoundVisualizerObserverList.isEmpty()) {
                return;
            }

            int nCount = mSoundVisualizerObserverList.size();
            SoundVisualizerObserver obsever;

            for (int i = 0; i < nCount; i++) {
                try {
                    obsever = mSoundVisualizerObserverList.get(i);
                    if (obsever != null) {
                        obsever.onSoundVisualizerDataReceived(type, energy, frequencyData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * Raising the flag needs no wakeup, because run() checks it at the top of each pass. Only
         * a resume from PAUSE notifies; the wait loop re-checks the flag, so clearing it before
         * PAUSE is reported needs no notify.
         */
        public void setPause(boolean flag) {
            mIsPause = flag;

            if ((getSoundVisualizerState() == SoundVisualizerState.PAUSE) && (!flag)) {
                synchronized (this) {
                    notify();
                }
            }
        }

        public boolean isPaused() {
            return mIsPause;
        }

        /**
         * The flag is set before notifying, so a worker woken from wait sees the cancel and leaves
         * both loops.
         */
        public void cancel() {
            mIsCancel = true;
            synchronized (this) {
                notify();
            }
        }

        public void setVisualizerType(int nVisualizerType) {
            mVisualizerType = nVisualizerType;
        }

        /**
         * Delay between capture passes, in milliseconds.
         */
        private long mRefreshTime = 100;

        public void setRefreshTime(long msec) {
            mRefreshTime = msec;
        }
    }

    /**
     * Callbacks arrive on the worker thread, except the INIT state change, which arrives on
     * whichever thread constructed the worker.
     */
    public static interface SoundVisualizerObserver {
        /**
         * 비주얼라이저에서 수신된 데이터를 전송한다.
         *
         * @param nType             비주얼라이저 타입
         * @param nEnergy           에너지 값
         * @param spectrumBarData   스팩트럼바 데이터
         */
        public void onSoundVisualizerDataReceived(int nType, int nEnergy, byte[] spectrumBarData);

        /**
         * 비주얼라이저 상태 전송
         *
         * @param nState
         */
        public void onSoundVisualizerStateChanged(int nState);
    }

    /**
     * These are the values passed to onSoundVisualizerStateChanged and returned by
     * getSoundVisualizerState.
     */
    public final class SoundVisualizerState {

        public static final int NONE = 0;
        public static final int INIT = 1;
        public static final int PLAY = 2;
        public static final int PAUSE = 3;
        public static final int STOP = 4;

        public int state;
    }
}
