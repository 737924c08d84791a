/*
 * A custom Android button that recognises a stamp pressed onto it in one of four ways: the rhythm
 * of its touch-down and touch-up times, a sound picked up by the microphone, both together, or a
 * one-time code typed into a dialog. Touch events on the UI thread collect millisecond intervals
 * in touchIntervals, and processTouches passes them to a native decoder through
 * StampOTPDecodeWrapper. In sound modes, a recording thread fills a shared sample list that a
 * detection thread feeds to the same decoder. A recognised stamp goes to the StampListener at once
 * when the server setting is on, or after a background VerifyTask succeeds; each completed
 * recognition is then saved to StampStore and an upload is started. setHardwares and setListener
 * should be called before the first touch, because setHardwares creates the decoder handle and the
 * id lists.
 */
package com.pelderio.stampauthenticationsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PointF;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import com.pelderio.stampauthenticationsdk.StampListener.StampMethod;
import com.pelderio.stampauthenticationsdk.a.StampStore;
import com.pelderio.stampauthenticationsdk.b.StoredStamp;

public class StampAuthenticationSDK extends Button
{
	/**
	 * Native decoder bridge; setHardwares builds a new one on each call, together with
	 * decoderHandle.
	 */
	private StampOTPDecodeWrapper decodeWrapper;
	/**
	 * Handle returned by initialize and passed to every sound_input, touch_input and otp_input
	 * call.
	 */
	private long decoderHandle;
	/**
	 * hardwareIds parsed as longs for the sound decoder; an empty array when no id was accepted.
	 */
	private long[] hardwareCodes;
	/**
	 * Accepted stamp ids as decimal strings; while this is null, onTouchEvent skips processTouches
	 * and verifyOtp reports an error.
	 */
	private String[] hardwareIds;
	/**
	 * Static, so every instance shares it, and each constructor overwrites it; the static
	 * saveStamp and all settings lookups use it.
	 */
	static Context appContext;
	Timer soundTimer;
	/**
	 * Audio samples scaled into [-1, 1). The record thread and the detect thread share one list,
	 * and each thread locks the list itself when it changes it.
	 */
	private ArrayList<Float> samples;
	private boolean detecting;
	private boolean recording;
	Thread detectThread,recordThread;
	StampListener listener;
	Timer touchTimer;
	boolean manualStamp = false;
	private boolean debugMode = false;
	private static int threshold = 200;
	/**
	 * Milliseconds a press must be held before ManualStampTask runs; a value below 1500 turns off
	 * long-press scheduling in onTouchEvent.
	 */
	private int manualStampTime = 1500;
	private long lastTouchTime;
	/**
	 * Alternating durations in ms: ACTION_UP adds how long the finger was down, and ACTION_DOWN
	 * adds the gap since the last release when that gap is at most 1000 ms.
	 */
	ArrayList<Integer> touchIntervals = new ArrayList<Integer>();
	/**
	 * elapsedRealtime of the last down or up; 0 means none, so the next down sees a huge gap and
	 * starts a new sequence.
	 */
	long lastTouchEvent = 0;
	/**
	 * Touch-and-sound mode only: a touch pattern was recognised and now waits for the matching
	 * sound.
	 */
	boolean pendingTouch = false;
	private boolean pending = false;
	Handler handler = new Handler();
	StampListener.StampMode stampMode = StampListener.StampMode.StampModeTouch;
	private boolean secureTouch = false;
	/**
	 * (-1, -1) means no anchor; secure touch compares later presses against this point.
	 */
	PointF touchPoint = new PointF(-1, -1);
	/**
	 * Contact size of the first press, used as the secure-touch reference; -1 until it is set.
	 */
	private double touchSize = -1;
	private boolean enabled = true;
	/**
	 * Set when secure touch discards a sequence. The next quick press then restarts cleanly
	 * instead of adding an interval, and no touch timer starts while it is set.
	 */
	boolean touchReset = false;
	private Object lock = new Object();
	ManualStampTask manualRunnable = new ManualStampTask(this);
	/**
	 * Id of a sound the decoder recognised that still waits for taps; -1 when none.
	 */
	long pendingSoundId = -1;
	String pendingSoundText = "";
	private static String stampLabel = "";

	// Table from which all obfuscated strings are decoded
	private static final byte[] encodedStrings = new byte[]{56,-85,43,106,0,20,-11,-2,49,-44,-1,12,0,12,27,0,3,10,-4,8,8,-16,15,-18,23,-16,14,-13,52,-50,15,-12,10,9,-10,45,-25,27,0,20,-11,-2,49,-32,-19,2,13,4,-8,-5,12,7,3,-18,12,-5,2,47,-50,16,-6,44,-50,0,20,-18,0,3,52,-25,27,-32,-1,-16,12,-12,18,-32,20,-11,-2,45,-32,3,-11,12,0,-14,8,42,-42,7,-19,58,-50,0,20,-18,0,3,52,-25,27,-53,22,-10,4,6,-4,5,49,-72,-9,84,-77,0,-4,85,-85,22,-10,4,6,-32,20,-11,-2,48,-51,2,13,4,-8,-5,12,7,3,-18,12,-5,2,28,16,-6,-14,8,42,-42,7,-19,58,-50,0,20,-18,0,3,52,-25,27,-40,-4,-7,22,-10,4,6,-32,20,-11,-2,48,-51,2,13,4,-8,-5,12,7,3,-18,12,-5,2,28,16,-6,7,-44,1,4,-2,47,-42,3,13,-7,-4,13,-12,11,-13,4,7,6,24,0,20,-11,-2,18,-1,-14,8,31,-25,-19};

	/**
	 * Rebuilds a string from encodedStrings. The first character code is 115 minus startChar, and
	 * each later one comes from the previous code by subtracting the table byte at a running index
	 * (starting at 207 - offset) and adding one; for example, a table byte of -2 raises the next
	 * code by 3. range + 1 characters are produced, each cut to a byte and read with high byte 0,
	 * and the result is interned.
	 */
	private static String decodeString(int offset,int startChar,int range) {
		int key = 115 - startChar;
		byte[] b = encodedStrings;
		int j = 207-offset;
		byte[] a = new byte[range+1];
		for (int i = 0;;) {
			a[i] = (byte)key;
			if (++i == a.length)
				return new String(a,0).intern();
			key += -b[j++] + 1;
		}
	}

	/**
	 * Joins a fixed prefix, the stamp id, a fixed separator and the timestamp in seconds; both
	 * fixed parts are decoded from the table. The result travels with the listener result and into
	 * StampStore.
	 */
	static String buildTimestampedId(String id, long timestamp) {

		byte[] b = encodedStrings;
		return decodeString(b[51],-b[29],b[51])+id+decodeString(120,70,b[4])+timestamp;

	}

	/**
	 * Each constructor calls this, so the native decoder is present before setHardwares calls
	 * initialize.
	 */
	private static void loadNativeLibrary()
	{
		byte[] b = encodedStrings;
		System.loadLibrary(decodeString(130,-b[43],b[17]));
	}

	public StampAuthenticationSDK(Context context,AttributeSet attrs)
	{
		super(context,attrs);

		appContext = context;

		loadNativeLibrary();
	}

	public StampAuthenticationSDK(Context context)
	{
		super(context);

		appContext = context;

		loadNativeLibrary();
	}

	public StampAuthenticationSDK(Context context,AttributeSet attrs,int defStyle)
	{
		super(context,attrs,defStyle);

		appContext = context;

		loadNativeLibrary();
	}

	/**
	 * Starts an UploadTask and returns without waiting; saveStamp calls this after every save.
	 */
	public static void uploadStoredStamps(Context context)
	{
		new UploadTask(context).execute(new String[0]);
	}

	/**
	 * Captures 44.1 kHz mono 16-bit PCM from the CAMCORDER source into the samples list that
	 * existed when it was built. It starts itself in its constructor and runs until interrupted.
	 */
	final class AudioRecordThread extends Thread
	{
		private boolean stopped = false;
		private StampAuthenticationSDK sdk;
		private AudioRecord recorder;
		private int bufferSize;
		// Each capture keeps the list it was started with, so a stopping thread cannot touch the
		// next capture's samples.
		private ArrayList<Float> samples = StampAuthenticationSDK.this.samples;

		private AudioRecordThread(StampAuthenticationSDK sdk)
		{
			this.sdk = sdk;
			int sampleRate = 44100;
			// The minimum buffer size is in bytes; the reads below use half of it, as each 16-bit
			// sample takes two bytes.
			bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			recorder = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			start();
		}

		@Override
		public final void run()
		{
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
			{

				recorder.startRecording();

				while (!isInterrupted())
				{
					short[] buffer = new short[bufferSize / 2];
					recorder.read(buffer, 0, bufferSize / 2);

						for(int i = 0; i < buffer.length; ++i)
						{
							synchronized (samples)
							{
								// Dividing by 32768 maps the range -32768..32767 into [-1, 1); for
								// example, 16384 becomes 0.5.
								samples.add(buffer[i] / 32768.0f);
							}
						}
				}

				// After an interrupt, the recorder is released and this capture's list is emptied,
				// so its detect thread sees no old audio.
				recorder.stop();
				recorder.release();
				recorder = null;

				synchronized (samples)
				{
					samples.clear();
				}

				recording = false;

			}
			else
			{
				// When the recorder fails to initialise, it is released and the error is reported
				// on the UI thread through post.
				recorder.release();
				sdk.post(new RecordingErrorTask(this));
			}
		}
	}

	/**
	 * A fresh list must be assigned first, because both thread constructors capture the samples
	 * field when they are built; threads from an earlier capture keep the old list. In the sound
	 * paths of processTouches, the previous detect thread has already left its loop and
	 * interrupted its recorder by the time this runs.
	 */
	void startRecording()
	{
		samples = new ArrayList<Float>();
		recordThread = new AudioRecordThread(this);
		detectThread = new SoundDetectThread(this);
		detectThread.start();
		detecting = true;
		recording = true;
	}

	/**
	 * Polls the shared list. Each time it holds at least 32768 samples (about 0.74 s at 44.1 kHz),
	 * the first 32768 are handed to the decoder. The loop ends after the first recognised sound,
	 * so each thread reports at most one sound.
	 */
	final class SoundDetectThread extends Thread
	{
		StampAuthenticationSDK sdk;
		private ArrayList<Float> samples = StampAuthenticationSDK.this.samples;

		public SoundDetectThread(StampAuthenticationSDK sdk)
		{
			this.sdk = sdk;
		}

		@Override
		public final void run()
		{
			long id = -1;

			while (id == -1 && !this.isInterrupted()) 
			{
				if (samples.size() >= 32768)
				{
					// The clone gives a snapshot to iterate while the recorder keeps appending;
					// null entries become silence.
					ArrayList sampleCopy = (ArrayList) samples.clone();
					float[] copy = new float[32768];
					int i = 0;

					for (Iterator<Float> iterator = sampleCopy.iterator(); (iterator.hasNext()) && (i < 32768); ++i)
					{
						Float sample = iterator.next();
						if (sample != null)
						{
							copy[i] = sample.floatValue();
						}
						else
						{
							copy[i] = 0;
						}
					}

					// sound_input returns the stamp id as text, with -1 for no match, followed by
					// the stamp's text.
					String[] idAndText = decodeWrapper.sound_input(decoderHandle,copy,hardwareCodes.length,hardwareCodes);
					id = Long.parseLong(idAndText[0]);

					final String text = idAndText[1];

					if (id > -1L) 
					{
						// Stays empty when the decoded id is not among hardwareIds.
						String stampId = "";

						for (int ix=0; ix < hardwareIds.length; ix++)
						{
							if (id == Long.parseLong(hardwareIds[ix])) {
								stampId = hardwareIds[ix];
							}
						}

						// In debug mode, with no touch timer running, the debug info is logged and
						// the touch start is announced here, because no tap started a sequence.
						if(debugMode && touchTimer == null)
						{
							logDebugInfo();
							listener.onTouchStarted(this.sdk);
						}

						// Taps (or a pending touch) must follow within 6 s; SoundTimeoutTask
						// discards the sound otherwise.
						soundTimer = new Timer();
						soundTimer.schedule(new SoundTimeoutTask(this),6000);

						if(recordThread != null && recordThread.isAlive()) {
							recordThread.interrupt();
						}

						pendingSoundId = id;
						pendingSoundText = text;

						// Touch-and-sound: a touch already waiting completes the stamp now on the
						// UI thread. Without one, pendingSoundId waits for the touch branch of
						// processTouches.
						if(stampMode == StampListener.StampMode.StampModeTouchAndSound)
						{
							if(pendingTouch) {
								if(soundTimer != null) {
									soundTimer.cancel();
									soundTimer.purge();
								}

								if(touchTimer != null) {
									touchTimer.cancel();
									touchTimer.purge();
									touchTimer = null;
								}

								sdk.post(new ListenerNotifier(this,stampId,text));

								pendingTouch = false;
								touchReset = false;
								touchPoint.set(-1,-1);
							}
						}
						else if(stampMode == StampListener.StampMode.StampModeTouchOrSound)
						{
							// In touch-or-sound mode, a detected sound discards earlier taps so
							// that only taps made afterwards count toward isSoundPatternValid; the
							// taps' list is changed on the UI thread only.
							sdk.post(new Runnable()
							{
								@Override
								public void run()
								{
									touchIntervals.clear();
								}
							});
						}
					}
					else
					{
						// No match: the oldest 10240 samples are dropped, so the next attempt uses
						// a window shifted by about 0.23 s once 10240 new samples have arrived.
						synchronized (samples)
						{
							if (samples.size() > 10240) {
								samples.subList(0, 10240).clear();
							}
						}
					}
				}
			}



			synchronized (samples)
			{
				samples.clear();
			}

			detecting = false;

		}
	}

	/**
	 * Reapplies the current mode, which stops both audio threads and, in sound modes, starts
	 * listening again.
	 */
	public void restartStampMode()
	{
		this.setStampMode(stampMode);
	}

	/**
	 * Runs on each ACTION_UP while hardwareIds is set, under lock. The intervals are copied into
	 * an int array for the native decoder, and the branch for the current mode decides whether to
	 * decode touches, confirm a pending sound, or wait.
	 */
	private void processTouches()
	{
		synchronized (lock)
		{
			int ix = 0;
			int[] touchCopy = new int[touchIntervals.size()];
			for (Iterator<Integer> iterator = touchIntervals.iterator(); iterator.hasNext();)
			{
				touchCopy[ix] = iterator.next();
				ix++;
			}
			if(stampMode == StampListener.StampMode.StampModeTouch)
			{
				// The decoder is consulted only when the intervals sum to 1150–2000 ms; a sum
				// above 2000 leaves the list untouched.
				if(isTouchSumInRange(touchIntervals))
				{
					long[] ids = new long[hardwareIds.length];
					for (int ix2=0; ix2 < hardwareIds.length; ix2++) {
						ids[ix2] = Long.parseLong(hardwareIds[ix2]);
					}

					String[] idAndText = decodeWrapper.touch_input(decoderHandle,touchIntervals.size(),touchCopy,ids,ids.length);
					long id = Long.parseLong(idAndText[0]);
					String text = idAndText[1];
					boolean found = false;
					if (id != -1L)
					{
						touchIntervals.clear();
						lastTouchEvent = 0;
						touchPoint.set(-1,-1);
						touchReset = false;
						found = true;

						String stampId = "";
						for (int ix2=0; ix2 < hardwareIds.length; ix2++) {
							if (id == Long.parseLong(hardwareIds[ix2])) {
								stampId = hardwareIds[ix2];
								break;
							}
						}

						// Seconds since the epoch, corrected by the stored server time offset.
						long timestamp = System.currentTimeMillis() / 1000L - SettingsHelper.getTimeOffset(appContext);
						String timestampedId = buildTimestampedId(stampId, timestamp);

						// With the server setting on, the listener hears at once; otherwise
						// VerifyTask notifies the listener only after the server accepts.
						if(SettingsHelper.isServerEnabled(appContext)) {
							notifyListener(this,stampId,text, StampListener.StampMethod.StampMethodTouch,timestampedId);
							if(touchTimer != null) {
								touchTimer.cancel();
								touchTimer.purge();
								touchTimer = null;
							}
						} else {
							verifyStamp(stampId,text,timestampedId);
						}

						// Saved whether or not verification is still pending; the method code
						// stored here is 1 for touch.
						saveStamp(stampId,timestamp,1,timestampedId);
					}

					// No match: the oldest hold and gap are dropped so the window slides by one
					// tap. The sum check guarantees that at least one entry exists.
					if (!found)
					{
						touchIntervals.remove(0);
						if (touchIntervals.size() > 0) {
							touchIntervals.remove(0);
						}
					}

				}
			}
			else if(stampMode == StampListener.StampMode.StampModeSound)
			{
				// Sound mode: taps only confirm a sound that was already recognised; without one,
				// taps are discarded.
				if(pendingSoundId > -1)
				{
					if(isSoundPatternValid(touchIntervals))
					{
						String stampId = "";
						for (int ix2=0; ix2 < hardwareIds.length; ix2++) {
							if (pendingSoundId == Long.parseLong(hardwareIds[ix2])) {
								stampId = hardwareIds[ix2];
								break;
							}
						}

						pendingSoundId = -1;
						if(soundTimer != null) {
							soundTimer.cancel();
							soundTimer.purge();
						}

						long timestamp = System.currentTimeMillis() / 1000L - SettingsHelper.getTimeOffset(appContext);
						String timestampedId = buildTimestampedId(stampId, timestamp);

						if(SettingsHelper.isServerEnabled(appContext)) {
							notifyListener(this, stampId, pendingSoundText,StampMethod.StampMethodSound,timestampedId);
						} else {
							verifyStamp(stampId, pendingSoundText,timestampedId);
						}

						// Method codes stored with stamps: 1 touch, 2 sound, 3 touch-or-sound, 4
						// touch-and-sound, 5 one-time code.
						int sound = 2;
						saveStamp(stampId,timestamp,sound,timestampedId);

						touchIntervals.clear();
						touchPoint.set(-1, -1);
						touchReset = false;
						// The detect thread ended when it found the sound, so listening starts
						// again for the next stamp.
						startRecording();
					}
				}
				else
				{
					touchIntervals.clear();
				}
			}
			else if(stampMode == StampListener.StampMode.StampModeTouchOrSound)
			{
				// A pending sound takes priority; touch decoding happens only when no sound is
				// waiting.
				if(pendingSoundId > -1)
				{
					if(isSoundPatternValid(touchIntervals))
					{
						String stampId = "";
						for (int ix2=0; ix2 < hardwareIds.length; ix2++) 
						{
							if (pendingSoundId == Long.parseLong(hardwareIds[ix2]))
							{
								stampId = hardwareIds[ix2];
								break;
							}
						}
						pendingSoundId = -1;
						if(soundTimer != null)
						{
							soundTimer.cancel();
							soundTimer.purge();
						}
						if(touchTimer != null) 
						{
							touchTimer.cancel();
							touchTimer.purge();
							touchTimer = null;
						}

						long timestamp = System.currentTimeMillis() / 1000L - SettingsHelper.getTimeOffset(appContext);
						String timestampedId = buildTimestampedId(stampId, timestamp);

						if (SettingsHelper.isServerEnabled(appContext))
						{
							notifyListener(this, stampId, pendingSoundText,StampMethod.StampMethodSound,timestampedId);
						}
						else 
						{
							verifyStamp(stampId, pendingSoundText,timestampedId);
						}

						int touchOrSound = 3;
						saveStamp(stampId,timestamp,touchOrSound,timestampedId);

						touchIntervals.clear();
						touchPoint.set(-1, -1);
						touchReset = false;
						startRecording();
					}
				}
				else if(isTouchSumInRange(touchIntervals))
				{
					long[] ids = new long[hardwareIds.length];
					for (int ix2=0; ix2 < hardwareIds.length; ix2++) {
						ids[ix2] = Long.parseLong(hardwareIds[ix2]);
					}
					String[] idAndText = decodeWrapper.touch_input(decoderHandle,touchIntervals.size(),touchCopy,ids,ids.length);
					long id = Long.parseLong(idAndText[0]);
					String text = idAndText[1];
					boolean found = false;
					if (id != -1L)
					{
						touchIntervals.clear();
						touchPoint.set(-1,-1);
						touchReset = false;
						lastTouchEvent = 0;
						found = true;

						String stampId = "";
						for (int ix2=0; ix2 < hardwareIds.length; ix2++) {
							if (id == Long.parseLong(hardwareIds[ix2])) {
								stampId = hardwareIds[ix2];
								break;
							}
						}

						long timestamp = System.currentTimeMillis() / 1000L - SettingsHelper.getTimeOffset(appContext);
						String timestampedId = buildTimestampedId(stampId, timestamp);

						if(SettingsHelper.isServerEnabled(appContext)) {
							notifyListener(this,stampId,text,StampListener.StampMethod.StampMethodTouch,timestampedId);
							if(touchTimer != null) {
								touchTimer.cancel();
								touchTimer.purge();
								touchTimer = null;
							}
						} else {
							verifyStamp(stampId,text,timestampedId);
						}

						int touchOrSound = 3;
						saveStamp(stampId,timestamp,touchOrSound,timestampedId);
						// A touch match stops the current capture and starts a fresh one, so audio
						// from before the match cannot produce a second result.
						if(detectThread != null)
						{
							detectThread.interrupt();
							detectThread = null;
						}

						if(recordThread != null)
						{
							recordThread.interrupt();
							recordThread = null;
						}

						startRecording();
					}

					if (!found)
					{
						touchIntervals.remove(0);
						if (touchIntervals.size() > 0) {
							touchIntervals.remove(0);
						}
					}
				}
			}
			else if(stampMode == StampListener.StampMode.StampModeTouchAndSound)
			{
				// While a recognised touch waits for its sound, further taps are ignored.
				if(pendingTouch)
				{
					touchIntervals.clear();
				} 
				else 
				{
					if(isTouchSumInRange(touchIntervals))
					{
						long[] ids = new long[hardwareIds.length];
						for (int ix2=0; ix2 < hardwareIds.length; ix2++) {
							ids[ix2] = Long.parseLong(hardwareIds[ix2]);
						}
						String[] idAndText = decodeWrapper.touch_input(decoderHandle,touchIntervals.size(),touchCopy,ids,ids.length);
						long id = Long.parseLong(idAndText[0]);
						String text = idAndText[1];
						boolean found = false;
						if (id != -1L)
						{
							touchIntervals.clear();
							touchPoint.set(-1, -1);
							touchReset = false;
							lastTouchEvent = 0;
							found = true;

							String stampId = "";
							for (int ix2=0; ix2 < hardwareIds.length; ix2++) {
								if (id == Long.parseLong(hardwareIds[ix2])) {
									stampId = hardwareIds[ix2];
									break;
								}
							}

							// The sound already arrived, so the stamp completes here; otherwise
							// pendingTouch lets the detect thread finish it through
							// ListenerNotifier.
							if (pendingSoundId > -1)
							{
								long timestamp = System.currentTimeMillis() / 1000L - SettingsHelper.getTimeOffset(appContext);
								String timestampedId = buildTimestampedId(stampId, timestamp);
								if(SettingsHelper.isServerEnabled(appContext)) {
									notifyListener(this,stampId,text, StampListener.StampMethod.StampMethodTouch,timestampedId);
									if(touchTimer != null) {
										touchTimer.cancel();
										touchTimer.purge();
										touchTimer = null;
									}
									if(soundTimer != null) {
										soundTimer.cancel();
										soundTimer.purge();
									}
								} else {
									verifyStamp(stampId, text,timestampedId);
								}

								int touchAndSound = 4;
								saveStamp(stampId,timestamp,touchAndSound,timestampedId);
								pendingSoundId = -1;
								startRecording();
								pendingTouch = false;

							}
							else
							{
								pendingTouch = true;
							}
						}

						if(!found)
						{
							touchIntervals.remove(0);
							if(touchIntervals.size() > 0)
							{
								touchIntervals.remove(0);
							}
						}
					}
				}
			}


		}
	}

	/**
	 * True when the sum lies in 1150–2000 ms inclusive; for example, 500 + 300 + 400 = 1200 gives
	 * true, and an empty list gives false.
	 */
	private static boolean isTouchSumInRange(ArrayList<Integer> data)
	{
		int sum = 0;
		for (int ix = 0; ix < data.size(); ix++) 
		{
			sum += data.get(ix);
		}

		if (sum >= 1150) {
			return sum <= 2000;
		}
		return false;
	}

	/**
	 * Needs more than five intervals summing above 300 ms; six entries of 60 ms (360 in total)
	 * pass, and five entries never do.
	 */
	private static boolean isSoundPatternValid(ArrayList<Integer> data)
	{
		int sum = 0;

		for (int ix = 0; ix < data.size(); ix++) {
			sum += data.get(ix);
		}

		if(sum > 300 && data.size() > 5) {
			return true;
		}
		return false;

	}

	/**
	 * Stores flag 1 when the server setting is on and 0 otherwise, then starts an upload of
	 * everything stored.
	 */
	static void saveStamp(String id,long ts,int touchOrSound, String timestampedId)
	{
		StampStore stampStore = new StampStore(appContext);
		stampStore.save(id,ts, SettingsHelper.isServerEnabled(appContext) ? 1:0,touchOrSound,timestampedId);
		uploadStoredStamps(appContext);
	}

	/**
	 * Accepted only with manual stamp enabled, a non-empty code and hardware ids set. The digits
	 * are reversed before parsing, so "1230" becomes 321. A code that is not a number, or one too
	 * large for an int, ends as -1. Each id is offered to otp_input in turn, and the first that
	 * accepts completes the stamp; setStampMode then restarts audio capture.
	 */
	public void verifyOtp(String otp)
	{

		if(manualStamp && !TextUtils.isEmpty(otp) && hardwareIds != null) 
		{
			String reversed = "";

			for(int i = otp.length() - 1; i >= 0; i--)
			{
				reversed += otp.charAt(i);
			}

			// A code that is not a number of int size matches no stamp.
			int code = -1;
			try
			{
				code = Integer.parseInt(reversed);
			}
			catch (NumberFormatException e)
			{
			}

			for (String id : hardwareIds) {
				if (code > -1 && decodeWrapper.otp_input(decoderHandle,code,Long.parseLong(id))) {
					long timestamp = System.currentTimeMillis() / 1000L - SettingsHelper.getTimeOffset(appContext);
					String timestampedId = buildTimestampedId(id, timestamp);

					if(SettingsHelper.isServerEnabled(appContext)) {
						notifyListener(this,id,otp, StampMethod.StampMethodOTP,timestampedId);
						if(touchTimer != null) {
							touchTimer.cancel();
							touchTimer.purge();
							touchTimer = null;
						}
					} else {
						verifyStamp(id, otp,timestampedId);
					}
					int viaOtp = 5;
					saveStamp(id,timestamp,viaOtp,timestampedId);
					setStampMode(stampMode);
					return;
				}
			}

			// No id accepted the code: the touch timer is stopped and error 103 is reported.
			if(touchTimer != null)
			{
				touchTimer.cancel();
				touchTimer.purge();
				touchTimer = null;
			}
			listener.onStampError(new StampError(103,decodeString(-encodedStrings[160],-encodedStrings[43],-encodedStrings[43]),decodeString(99,36,encodedStrings[22])),StampMethod.StampMethodOTP);
		}
		else
		{
			if(touchTimer != null)
			{
				touchTimer.cancel();
				touchTimer.purge();
				touchTimer = null;
			}
			listener.onStampError(new StampError(103,decodeString(-encodedStrings[160],-encodedStrings[43],-encodedStrings[43]),decodeString(99,36,encodedStrings[22])),StampMethod.StampMethodOTP);
		}

	}

	/**
	 * Two callbacks in this order: first the plain recognition, then a result object that carries
	 * the timestamped id.
	 */
	final void notifyListener(StampAuthenticationSDK sdk,String id,String text,StampMethod method,String timestampedId)
	{
		listener.onStampRecognized(sdk,id,text,method);
		listener.onStampResult(sdk,new StampResultNotifier(id,text,method,timestampedId));
	}

	/**
	 * Looks up a string resource, whose name and type are decoded from the table, in the host
	 * app's package and stores its value for VerifyTask. If the app lacks it, getIdentifier yields
	 * 0 and getString throws Resources.NotFoundException.
	 */
	private void verifyStamp(String id,String text,String timestampedId)
	{
		Resources appResources = appContext.getResources();
		int resId = appResources.getIdentifier(decodeString(encodedStrings[4],encodedStrings[4],encodedStrings[201]),decodeString(threshold & 0x3F0,encodedStrings[4],encodedStrings[109]),appContext.getPackageName());
		stampLabel = appContext.getString(resId);
		new VerifyTask(this).execute(new String[]{id,text,timestampedId});
	}

	/**
	 * Only ACTION_DOWN, ACTION_UP and ACTION_CANCEL are examined; every event still reaches
	 * Button, so normal clicks keep working.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_DOWN) 
		{
			// Secure touch anchors the first press's point and size. A later press whose size is
			// over twice the reference or under half of it resets the sequence once more than one
			// interval exists; for example, with a reference of 0.2, a size of 0.45 resets.
			if(secureTouch)
			{
				if(touchPoint.x < 0 && touchPoint.y < 0)
				{
					touchPoint.set(event.getX(),event.getY());
				}

				if(touchSize < 0)
				{
					touchSize = event.getSize();
				}

				if(event.getSize() > (touchSize * 2) || event.getSize() < touchSize - (0.5 * touchSize))
				{
					if(touchIntervals.size() > 1)
					{
						touchIntervals.clear();
						lastTouchEvent = 0;
						touchReset = true;
						touchSize = event.getSize();
					}
				}
				else
				{
					double distance;
					PointF tmpTouch = new PointF(event.getX(),event.getY());

					// Position tolerance in pixels, as x distance plus y distance: 5 while a sound
					// waits in the sound modes and 15 otherwise. A move of (10, 8) totals 18 and
					// resets the sequence under 15.
					if((stampMode == StampListener.StampMode.StampModeSound || stampMode == StampListener.StampMode.StampModeTouchOrSound) && pendingSoundId > -1)
					{
						distance = 5.0;
					} 
					else 
					{
						distance = 15.0;
					}

					if(Math.abs(tmpTouch.x - touchPoint.x) + Math.abs(tmpTouch.y - touchPoint.y) > distance)
					{
						touchIntervals.clear();
						if(lastTouchEvent != 0) {
							touchReset = true;
						}
						lastTouchEvent = 0;
						touchPoint.set(event.getX(), event.getY());
					}
				}
			}

			long currentTouchEvent = SystemClock.elapsedRealtime();
			long eventDifference = currentTouchEvent - lastTouchEvent;

			// A gap over 1000 ms, or a first press, starts a new sequence. Outside sound mode,
			// with nothing pending, the 6 s touch timer and onTouchStarted fire only once per
			// sequence.
			if(eventDifference > 1000)
			{
				lastTouchTime = SystemClock.elapsedRealtime();
				touchIntervals.clear();
				if(stampMode != StampListener.StampMode.StampModeSound && pendingSoundId == -1 && !touchReset && !pendingTouch)
				{
					boolean timerNotExist = (touchTimer == null);

					if(timerNotExist)
					{
						touchTimer = new Timer();
						touchTimer.schedule(new TouchTimeoutTask(this), 6000L);
						listener.onTouchStarted(this);
					}

					if(debugMode && timerNotExist) 
					{
						logDebugInfo();
					}
				}
			}
			else
			{
				// A quick press right after a secure-touch reset restarts the sequence instead of
				// recording a gap.
				if(touchReset)
				{
					touchReset = false;
					touchPoint.set(-1, -1);
					lastTouchEvent = 0;
					lastTouchTime = SystemClock.elapsedRealtime();
					touchIntervals.clear();
				}
				else
				{
					touchIntervals.add((int)eventDifference);
				}
			}

			lastTouchEvent = currentTouchEvent;

			// A long press schedules the manual-code dialog; ACTION_UP and ACTION_CANCEL remove
			// it, so it runs only if the press lasts manualStampTime ms.
			if(manualStampTime >= 1500)
			{
				handler.postDelayed(manualRunnable,manualStampTime);
			}
		}
		else
		{
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				long currentTouchEvent = SystemClock.elapsedRealtime();
				int eventDifference = (int)(currentTouchEvent - lastTouchEvent);
				// A press held over 10 s discards the sequence instead of being timed.
				if(eventDifference > 10000)
				{
					touchReset = false;
					touchPoint.set(-1, -1);
					lastTouchEvent = 0;
					touchIntervals.clear();
				}
				else
				{
					// The hold duration is recorded before decoding, so processTouches sees a list
					// that ends in a press.
					touchIntervals.add(eventDifference);
					lastTouchEvent = currentTouchEvent;
					if(hardwareIds != null) {
						processTouches();
					}
				}

				if(manualStampTime >= 1500)
				{
					handler.removeCallbacks(manualRunnable);
				}
			} 
			else if(event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				if(manualStampTime >= 1500)
				{
					handler.removeCallbacks(manualRunnable);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Logs at info level, under a tag decoded from the table, a header, the server setting, the
	 * stamp mode and the hardware ids joined by a separator.
	 */
	private void logDebugInfo()
	{
		byte[] b = encodedStrings;
		String tag = decodeString(b[113],-b[43],b[104]-1);
		int start = -b[43];
		Log.i(tag,decodeString(169,start,start|7));
		String serverInfo;
		if(SettingsHelper.isServerEnabled(appContext)) {
			serverInfo = decodeString(120,-b[29],b[104]-1);
		} else {
			serverInfo = decodeString(63,-b[29],b[24]);
		}

		Log.i(tag,serverInfo);

		Log.i(tag,decodeString(threshold+3,-b[43],b[201])+stampMode);

		String hwids = "";
		if(hardwareIds != null) 
		{
			hwids = TextUtils.join(decodeString(b[19],71,b[190]), hardwareIds);
		}

		Log.i(tag,decodeString(187,b[2],b[76])+hwids);
	}

	public void setDebugModeEnabled(boolean enabled)
	{
		this.debugMode = enabled;
	}

	/**
	 * Null or empty input selects every registry id. Otherwise only ids that are also in
	 * HardwareRegistry are kept; duplicates collapse, and the order follows HashSet iteration. The
	 * decoder is then recreated with the time offset cut to an int.
	 */
	public void setHardwares(String[] hardwares)
	{
		if (hardwares == null || hardwares.length == 0)
		{
			hardwareIds = HardwareRegistry.getHardwareIds();
		}
		else
		{
			HashSet<String> hwIds = new HashSet<String>();
			for (int ix = 0; ix < hardwares.length; ix++)
				hwIds.add(hardwares[ix]);

			HashSet<String> validHwIds = new HashSet<String>();
			String[] validHwIdsAr = HardwareRegistry.getHardwareIds();
			for (int ix = 0; ix < validHwIdsAr.length; ix++)
				validHwIds.add(validHwIdsAr[ix]);

			hwIds.retainAll(validHwIds);

			if (hwIds.size() > 0)
			{
				hardwareIds = new String[hwIds.size()];
				int ix = 0;
				for (Iterator<String> it = hwIds.iterator(); it.hasNext(); ix++)
					hardwareIds[ix] = it.next();
			}
			else
			{
				// No overlap leaves hardwareIds null, which stops touch decoding, and no codes for
				// the sound decoder.
				hardwareIds = null;
				hardwareCodes = new long[0];
			}
		}
		if (hardwareIds != null)
		{
			hardwareCodes = new long[hardwareIds.length];
			for (int ix = 0; ix < hardwareIds.length; ix++)
			{
				hardwareCodes[ix] = Long.parseLong(hardwareIds[ix]);
			}
		}

		decodeWrapper = new StampOTPDecodeWrapper();
		int timeOffset = (int)SettingsHelper.getTimeOffset(appContext);
		decoderHandle = decodeWrapper.initialize(timeOffset);
	}

	public void setListener(StampListener listener)
	{
		this.listener = listener;
	}

	public void setManualStampEnabled(boolean enabled)
	{
		this.manualStamp = enabled;
	}

	public void setManualStampTime(int time)
	{
		this.manualStampTime = time;
	}

	public void setSecureTouchEnabled(boolean enabled)
	{
		secureTouch = enabled;
	}

	/**
	 * Both audio threads are interrupted and finish on their own, each emptying its own list. The
	 * current list is emptied here as well. Touch mode, or null, leaves the microphone off.
	 */
	public void setStampMode(StampListener.StampMode stampMode)
	{
		this.stampMode = stampMode;
		if(detectThread != null)
		{
			detectThread.interrupt();
			detectThread = null;
		}
		if(recordThread != null) {
			recordThread.interrupt();
			recordThread = null;
		}
		if(samples != null)
		{
			samples.clear();
		}
		if(stampMode == null || stampMode == StampListener.StampMode.StampModeTouch)
		{
			return;
		}
		startRecording();
	}

	/**
	 * Sends every stored stamp as one JSON array, with the device id. The uploaded ids are removed
	 * for any result except NetworkNotAvialiable, so a server-side error also drops them.
	 */
	private static final class UploadTask extends AsyncTask
	{
		private String ids = "";
		private Context context;
		private StampStore stampStore;
		private List<StoredStamp> storedStamps;

		public UploadTask(Context context)
		{
			this.context = context;
			stampStore = new StampStore(context);
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			StampServer.init(context);

			storedStamps = stampStore.getStamps();
			JSONArray stamps = new JSONArray();
			Iterator<StoredStamp> iterator = storedStamps.iterator();

			while (iterator.hasNext()) {
				StoredStamp stamp = iterator.next();
				// Builds a comma-separated id list for removeStamps, with no separator before the
				// first id.
				if (!ids.equals("")) {
					ids += ",";
				}
				ids += stamp.getId();
				stamps.put(stamp.toJson());
			}

			StampServer.ServerResult result = StampServer.getInstance().upload(SettingsHelper.getDeviceId(context), stamps.toString());

			if (result != StampServer.ServerResult.NetworkNotAvialiable) {
				stampStore.removeStamps(ids);
			}
			return result;
		}
	}

	/**
	 * doInBackground receives id, text and timestampedId, and asks the server to verify the static
	 * stampLabel. onPostExecute runs on the UI thread and notifies the listener, with
	 * StampMethodTouch, only on NoError; any other result is silent.
	 */
	private final class VerifyTask extends AsyncTask
	{

		private StampAuthenticationSDK outer;
		String id,text;
		String timestampedId;
		StampAuthenticationSDK sdk;

		public VerifyTask(StampAuthenticationSDK sdk)
		{
			outer = StampAuthenticationSDK.this;
			this.sdk = sdk;

		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			this.id = ((String[])params)[0];
			this.text = ((String[])params)[1];
			this.timestampedId = ((String[])params)[2];

			StampServer.init(appContext);

			return StampServer.getInstance().verify(stampLabel);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			StampServer.ServerResult verifyResult = (StampServer.ServerResult)result;
			if(verifyResult == StampServer.ServerResult.NoError && outer.listener != null)
			{
				notifyListener(this.sdk,this.id,this.text, StampMethod.StampMethodTouch,this.timestampedId);
				if(touchTimer != null) {
					touchTimer.cancel();
					touchTimer.purge();
					touchTimer = null;
				}
			}

			super.onPostExecute(verifyResult);
		}
	}

	/**
	 * Errors of the SDK's own flows, in the error domain of verifyOtp's error.
	 */
	private static StampError newStampError(int code,String message)
	{
		return new StampError(code,decodeString(-encodedStrings[160],-encodedStrings[43],-encodedStrings[43]),message);
	}

	/**
	 * No stamp completed within 6 s of the first tap: the taps are dropped and the listener told.
	 */
	final class TouchTimeoutTask extends TimerTask
	{
		private StampAuthenticationSDK sdk;

		TouchTimeoutTask(StampAuthenticationSDK sdk)
		{
			this.sdk = sdk;
		}

		@Override
		public final void run()
		{
			sdk.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Clearing touchTimer lets the next sequence start its own timer; this runs on
					// the UI thread through post, like the touch handling.
					touchTimer = null;
					touchIntervals.clear();
					lastTouchEvent = 0;
					touchPoint.set(-1, -1);
					touchReset = false;
					pendingTouch = false;
					listener.onStampError(newStampError(101,"Touch timeout"),StampMethod.StampMethodTouch);
				}
			});
		}
	}

	/**
	 * A detected sound got no taps within 6 s: it is dropped, the listener told and listening
	 * starts again.
	 */
	final class SoundTimeoutTask extends TimerTask
	{
		private SoundDetectThread thread;

		SoundTimeoutTask(SoundDetectThread thread)
		{
			this.thread = thread;
		}

		@Override
		public final void run()
		{
			thread.sdk.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Runs on the UI thread; restartStampMode below starts a new capture, because
					// the detect thread ended when it found this sound.
					pendingSoundId = -1;
					pendingSoundText = "";
					touchIntervals.clear();
					listener.onStampError(newStampError(102,"Sound timeout"),StampMethod.StampMethodSound);
					restartStampMode();
				}
			});
		}
	}

	/**
	 * The microphone could not start: detecting stops and the listener is told.
	 */
	final class RecordingErrorTask implements Runnable
	{
		private AudioRecordThread thread;

		RecordingErrorTask(AudioRecordThread thread)
		{
			this.thread = thread;
		}

		@Override
		public final void run()
		{
			recording = false;
			if(detectThread != null)
			{
				// Without this interrupt, the detect thread would keep polling a list that no
				// longer grows.
				detectThread.interrupt();
			}
			thread.sdk.listener.onStampError(newStampError(104,"Recording failed"),StampMethod.StampMethodSound);
		}
	}

	/**
	 * Touch-and-sound mode: the sound arrived after a matching touch and completes the stamp on
	 * the UI thread.
	 */
	final class ListenerNotifier implements Runnable
	{
		private SoundDetectThread thread;
		private String stampId,text;

		ListenerNotifier(SoundDetectThread thread,String stampId,String text)
		{
			this.thread = thread;
			this.stampId = stampId;
			this.text = text;
		}

		@Override
		public final void run()
		{
			long timestamp = System.currentTimeMillis() / 1000L - SettingsHelper.getTimeOffset(appContext);
			String timestampedId = buildTimestampedId(stampId, timestamp);
			if(SettingsHelper.isServerEnabled(appContext)) {
				notifyListener(thread.sdk,stampId,text, StampListener.StampMethod.StampMethodTouch,timestampedId);
			} else {
				verifyStamp(stampId, text,timestampedId);
			}

			int touchAndSound = 4;
			saveStamp(stampId,timestamp,touchAndSound,timestampedId);
			pendingSoundId = -1;
			// The detect thread ended after this sound, so capture restarts for the next stamp.
			startRecording();
		}
	}

	/**
	 * A press held manualStampTime ms: with manual stamp enabled, a dialog asks for the stamp's
	 * one-time code and hands it to verifyOtp.
	 */
	final class ManualStampTask implements Runnable
	{
		private StampAuthenticationSDK sdk;

		ManualStampTask(StampAuthenticationSDK sdk)
		{
			this.sdk = sdk;
		}

		@Override
		public final void run()
		{
			if(!manualStamp)
			{
				return;
			}
			final EditText code = new EditText(sdk.getContext());
			// Digits only; verifyOtp still rejects an empty code or one too large for an int.
			// Cancel does nothing, so the touch timer keeps running.
			code.setInputType(InputType.TYPE_CLASS_NUMBER);
			new AlertDialog.Builder(sdk.getContext())
					.setTitle("Stamp code")
					.setView(code)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							sdk.verifyOtp(code.getText().toString());
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		}
	}
}
