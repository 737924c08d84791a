/*
 * Supplies timing helpers for the tests and a runnable demo of the example. Time moves through
 * Robolectric's paused main looper, so waitFor advances the clock and runs due tasks, while real
 * sleeps appear only where the SDK's 6 s timeout must pass.
 */
package com.pelderio.stampauthenticationsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example under Robolectric, presses the taps of a registered stand-in stamp and of an
 * unregistered pattern on the stamp button, and prints what the screen shows. The helpers press
 * taps as a person would, moving the main looper's clock on.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun
{
	public static void waitFor(long millis)
	{
		// idleFor advances the main looper's clock by millis and runs every task due by then; 0
		// runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * A press of millis ms from the moment it goes down; the host moves its clock on while it
	 * handles the DOWN, so that time counts towards the press.
	 */
	public static void press(View button,long millis,float x,float size)
	{
		// Example: for a 140 ms press whose DOWN handling moved the clock 20 ms, only 120 ms more
		// is waited.
		long down = SystemClock.elapsedRealtime();
		// Arguments: down and event time 0, x, y 100, pressure 1, size, no meta state, precisions
		// 1 and 1, device 0, no edge flags.
		button.dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_DOWN,x,100,1,size,0,1,1,0,0));
		waitFor(millis - (SystemClock.elapsedRealtime() - down));
		button.dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_UP,x,100,1,size,0,1,1,0,0));
	}

	/**
	 * The taps of the stand-in stamp whose serial ends in the three digits, after a pause.
	 */
	public static void stampTaps(View button,String digits)
	{
		waitFor(3000);
		for (char digit : digits.toCharArray())
		{
			// Example: digits 231 give presses of 140, 160 and 120 ms, each followed by a 150 ms
			// gap, then a 500 ms press: the seven intervals StampOTPDecodeWrapper compares within
			// 8 ms.
			press(button,100 + 20 * (digit - '0'),100,1);
			waitFor(150);
		}
		press(button,500,100,1);
	}

	@Test
	public void run() throws InterruptedException
	{
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		System.out.println("Taps of the registered stand-in stamp 20231 (digits 2, 3, 1):");
		try
		{
			stampTaps(activity.stampButton,"231");
			System.out.println("  not recognised");
		}
		catch (Resources.NotFoundException e)
		{
			// A NotFoundException is how a recognised stamp ends here.
			System.out.println("  recognised, then ended at the licence check: " + e);
		}
		System.out.println("Taps of an unregistered pattern (digits 9, 9, 9): waiting 6 s for the touch timeout");
		stampTaps(activity.stampButton,"999");
		// Real time for the 6 s touch timeout, then the looper delivers the error callback.
		Thread.sleep(6500);
		waitFor(0);
		System.out.println("The text view shows:\n" + activity.results.getText());
	}
}
