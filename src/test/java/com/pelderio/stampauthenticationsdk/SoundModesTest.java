/*
 * Runs the example activity under Robolectric with a scripted microphone and checks each
 * sound-based StampMode. The source provider installed before each test sleeps as long as real
 * recording of the requested samples would take and fills them with a sine at toneHz, which the
 * tests change while the SDK's threads are reading; toneHz is volatile so those threads see each
 * change. A detected tone shows as the detect thread ending, and outcomes show as
 * Resources.NotFoundException on recognition or as error lines in the example's text view.
 */
package com.pelderio.stampauthenticationsdk;

import static com.pelderio.stampauthenticationsdk.example.ExampleRun.press;
import static com.pelderio.stampauthenticationsdk.example.ExampleRun.stampTaps;
import static com.pelderio.stampauthenticationsdk.example.ExampleRun.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.media.AudioRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import com.pelderio.stampauthenticationsdk.StampListener.StampMode;
import com.pelderio.stampauthenticationsdk.example.ExampleActivity;

/**
 * The microphone hears, at the pace of a real one, silence or the steady tone of toneHz.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundModesTest
{
	private static volatile int toneHz;
	private ExampleActivity activity;
	private StampAuthenticationSDK button;

	@Before
	public void startExample()
	{
		toneHz = 0;
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource()
		{
			private long sample;

			@Override
			public int readInShortArray(short[] data,int offset,int size,boolean blocking)
			{
				try
				{
					// Example: a read of 4410 samples sleeps 100 ms at 44.1 kHz.
					Thread.sleep(size * 1000L / 44100);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
				for (int i = 0; i < size; i++)
				{
					// sample keeps counting across reads, so the sine runs on without phase jumps;
					// 16000 stays under the short limit of 32767, and toneHz 0 gives silence.
					data[offset + i] = (short) (16000 * Math.sin(2 * Math.PI * toneHz * sample++ / 44100));
				}
				return size;
			}
		});
		activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		button = activity.stampButton;
	}

	@After
	public void stopListening()
	{
		button.setStampMode(StampMode.StampModeTouch);
	}

	private void hearTone(int hz) throws InterruptedException
	{
		// A tone counts as heard when the detect thread ends within 10 s of it starting to play.
		toneHz = hz;
		button.detectThread.join(10000);
		assertFalse(button.detectThread.isAlive());
	}

	private void soundTaps()
	{
		// Four 60 ms presses with 60 ms gaps after a 3 s pause; the tests expect them to finish a
		// read only after a tone has been heard.
		waitFor(3000);
		for (int i = 0; i < 4; i++)
		{
			press(button,60,100,1);
			waitFor(60);
		}
	}

	@Test
	public void soundModeNeedsTheToneThenTaps() throws Exception
	{
		button.setStampMode(StampMode.StampModeSound);
		// Taps before any tone must not throw, so in this mode taps alone recognise nothing.
		soundTaps();
		// 8500 Hz is 1000 + 100 x (20475 mod 100), the tone StampOTPDecodeWrapper matches to
		// serial 20475.
		hearTone(8500);
		assertThrows(Resources.NotFoundException.class,this::soundTaps);
	}

	@Test
	public void toneWithoutTapsTimesOutAndListensAgain() throws Exception
	{
		button.setStampMode(StampMode.StampModeSound);
		hearTone(8500);
		// Real time for the SDK's timeout after the tone, then the looper runs so the error
		// callback reaches the text view.
		Thread.sleep(6500);
		waitFor(0);
		assertTrue(activity.results.getText().toString().contains("error 102 "));
		// Serial 99999 alone has the tone 1000 + 100 x 99 = 10,900 Hz, so the 8500 Hz still
		// playing must not stop the restarted detect thread within 3 s.
		button.setHardwares(new String[]{"99999"});
		button.detectThread.join(3000);
		assertTrue(button.detectThread.isAlive());
	}

	@Test
	public void touchOrSoundModeTakesTapsAloneOrToneThenTaps() throws Exception
	{
		button.setStampMode(StampMode.StampModeTouchOrSound);
		// In this mode taps alone reach recognition.
		assertThrows(Resources.NotFoundException.class,() -> stampTaps(button,"231"));
		hearTone(8500);
		// A tone followed by the short taps also reaches recognition.
		assertThrows(Resources.NotFoundException.class,this::soundTaps);
		button.restartStampMode();
		// restartStampMode must leave a new detect thread listening.
		assertTrue(button.detectThread.isAlive());
	}

	@Test
	public void touchAndSoundModeNeedsBothInEitherOrder() throws Exception
	{
		button.setStampMode(StampMode.StampModeTouchAndSound);
		// Taps first, then the tone of 20231 (1000 + 100 x 31 = 4100 Hz); recognition surfaces
		// once the looper runs.
		stampTaps(button,"231");
		hearTone(4100);
		assertThrows(Resources.NotFoundException.class,() -> waitFor(0));

		// The other order: tone first, taps second.
		button.restartStampMode();
		hearTone(4100);
		assertThrows(Resources.NotFoundException.class,() -> stampTaps(button,"231"));
	}

	@Test
	@Config(shadows = SoundModesTest.UninitialisedAudioRecord.class)
	public void microphoneThatFailsToStartReachesListener() throws Exception
	{
		button.setStampMode(StampMode.StampModeSound);
		// With the shadow below the microphone never initialises; once the record thread has
		// ended, the looper delivers error 104 to the text view.
		button.recordThread.join(10000);
		waitFor(0);
		assertTrue(activity.results.getText().toString().contains("error 104 "));
	}

	/**
	 * A microphone that does not initialise.
	 */
	@Implements(AudioRecord.class)
	public static class UninitialisedAudioRecord
	{
		@Implementation
		protected static int getMinBufferSize(int sampleRate,int channels,int format)
		{
			// A positive size, where AudioRecord reports failure with a negative one, so only
			// getState signals the failure.
			return 4096;
		}

		@Implementation
		protected int getState()
		{
			return AudioRecord.STATE_UNINITIALIZED;
		}
	}
}
