/*
 * Drives the example activity's stamp button with timed presses under Robolectric and reads the
 * outcome from the text view that collects the callbacks, from the log and from dialogs.
 * Recognising a registered serial ends in Resources.NotFoundException, so assertThrows of that
 * type marks recognition, while a count of "error NNN " lines marks each failure. currentCode
 * computes a serial's six-digit time-based code at the current 30 s step so that OTP entry can be
 * tested.
 */
package com.pelderio.stampauthenticationsdk;

import static com.pelderio.stampauthenticationsdk.example.ExampleRun.press;
import static com.pelderio.stampauthenticationsdk.example.ExampleRun.stampTaps;
import static com.pelderio.stampauthenticationsdk.example.ExampleRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.widget.EditText;

import java.nio.ByteBuffer;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import com.pelderio.stampauthenticationsdk.example.ExampleActivity;

@RunWith(RobolectricTestRunner.class)
public class StampAuthenticationSDKTest
{
	private ExampleActivity activity;
	private StampAuthenticationSDK button;

	@Before
	public void startExample()
	{
		activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		button = activity.stampButton;
	}

	private int count(String line)
	{
		// split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
		// the number of matches: "a error b error" gives 3 pieces and a count of 2. The argument
		// is a regular expression, which the plain words used here satisfy.
		return activity.results.getText().toString().split(line,-1).length - 1;
	}

	/**
	 * The RFC 6238 code of a stand-in stamp, as an authenticator keyed with its serial shows it.
	 */
	static String currentCode(String serial) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(serial.getBytes("US-ASCII"),"HmacSHA1"));
		// The counter is the number of whole 30 s steps since the epoch, written as an 8-byte
		// big-endian value.
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
		// Dynamic truncation: the low 4 bits of the last of SHA-1's 20 bytes choose where 4 bytes
		// are read; the top bit is masked off and the value taken mod 1,000,000 and padded to six
		// digits.
		int offset = hash[19] & 0xf;
		return String.format("%06d",(ByteBuffer.wrap(hash,offset,4).getInt() & 0x7fffffff) % 1000000);
	}

	@Test
	public void touchModeRecognisesRegisteredStampUpToLicenceCheckAndTimesOutOtherwise() throws Exception
	{
		// 20231 is recognised, while 999 matches no serial, gives no error at once, and after the
		// 6 s touch timeout, waited in real time, gives exactly one error 101.
		assertThrows(Resources.NotFoundException.class,() -> stampTaps(button,"231"));
		stampTaps(button,"999");
		assertEquals(0,count("error"));
		Thread.sleep(6500);
		waitFor(0);
		assertEquals(1,count("error 101 "));
	}

	@Test
	public void inflatedButtonKeepsOnlyRegisteredSerials()
	{
		// Built through the layout-inflation constructor with an empty attribute set.
		StampAuthenticationSDK inflated = new StampAuthenticationSDK(activity,Robolectric.buildAttributeSet().build());
		inflated.setListener(activity);
		// Only 20475 is both set and in HardwareRegistry, so taps for 20231 now go unrecognised
		// and taps for 20475 are recognised; a list holding only 99999 then recognises neither.
		inflated.setHardwares(new String[]{"20475","99999"});
		stampTaps(inflated,"231");
		assertThrows(Resources.NotFoundException.class,() -> stampTaps(inflated,"475"));
		inflated.setHardwares(new String[]{"99999"});
		stampTaps(inflated,"475");
	}

	@Test
	public void secureTouchRestartsOnDriftOrSizeChange()
	{
		// With secure touch on, an even tap pattern is still recognised.
		button.setSecureTouchEnabled(true);
		assertThrows(Resources.NotFoundException.class,() -> stampTaps(button,"231"));
		// Each round repeats 231's first two presses, then a third press moved from x 100 to 130
		// or grown from size 1 to 3; neither round may throw, so either change stops recognition.
		for (float[] third : new float[][]{{130,1},{100,3}})
		{
			waitFor(3000);
			press(button,140,100,1);
			waitFor(150);
			press(button,160,100,1);
			waitFor(150);
			press(button,120,third[0],third[1]);
			waitFor(150);
			press(button,500,100,1);
		}
	}

	@Test
	public void debugModeLogsStatusOnFirstTapOnly()
	{
		button.setDebugModeEnabled(true);
		waitFor(3000);
		press(button,100,100,1);
		// The tag is taken from the first log line ending in the mode name; the first tap must log
		// exactly four lines under it, the fourth naming 20718, and a second tap must add none.
		String tag = ShadowLog.getLogs().stream().filter(log -> log.msg.endsWith("StampModeTouch")).findFirst().get().tag;
		List<ShadowLog.LogItem> status = ShadowLog.getLogsForTag(tag);
		assertEquals(4,status.size());
		assertTrue(status.get(3).msg.contains("20718"));
		waitFor(100);
		press(button,100,100,1);
		assertEquals(4,ShadowLog.getLogsForTag(tag).size());
	}

	@Test
	public void verifyOtpAcceptsOnlyCurrentCodeWithManualStampEnabled() throws Exception
	{
		waitFor(3000);
		press(button,100,100,1);
		// After a tap, 20475's current code is recognised.
		assertThrows(Resources.NotFoundException.class,() -> button.verifyOtp(currentCode("20475")));
		// A six-digit code chosen to differ from the current one.
		button.verifyOtp(currentCode("20475").equals("123456") ? "654321" : "123456");
		button.verifyOtp("");
		button.verifyOtp("12a456");
		button.setHardwares(new String[]{"99999"});
		button.verifyOtp(currentCode("20475"));
		button.setManualStampEnabled(false);
		button.verifyOtp(currentCode("20475"));
		// The wrong code, the empty text, the non-digit text, the code of a serial no longer set,
		// and any code with manual stamp off give five errors 103.
		assertEquals(5,count("error 103 "));
		waitFor(3000);
		press(button,100,100,1);
		// Two lines: the first tap and this one, so the OTP calls report no touch and touch still
		// works after them.
		assertEquals(2,count("touch started"));
	}

	@Test
	public void longPressOpensCodeDialogOnlyWhenManualStampIsOn() throws Exception
	{
		waitFor(3000);
		press(button,1400,100,1);
		button.setManualStampEnabled(false);
		press(button,1600,100,1);
		button.setManualStampEnabled(true);
		button.setManualStampTime(1000);
		press(button,1600,100,1);
		// None of these three presses may open a dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		button.setManualStampTime(1500);
		// With the time at 1500, a 1600 ms press opens the code dialog.
		press(button,1600,100,1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		((EditText) shadowOf(dialog).getView()).setText(currentCode("20231"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertThrows(Resources.NotFoundException.class,() -> waitFor(0));
	}
}
