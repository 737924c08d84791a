/*
 * Builds a screen with the stamp button, 600 px high, above a text view, and as the StampListener
 * appends one line per callback to that view; the tests read and count these lines. onCreate sets
 * the listener before the hardware list, manual stamp and mode.
 */
package com.pelderio.stampauthenticationsdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelderio.stampauthenticationsdk.StampAuthenticationSDK;
import com.pelderio.stampauthenticationsdk.StampError;
import com.pelderio.stampauthenticationsdk.StampListener;
import com.pelderio.stampauthenticationsdk.StampResultNotifier;

/**
 * A host app's screen: the stamp button and a text view that shows each callback.
 */
public class ExampleActivity extends Activity implements StampListener
{
	public StampAuthenticationSDK stampButton;
	public TextView results;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		stampButton = new StampAuthenticationSDK(this);
		stampButton.setText("Place your stamp here");
		results = new TextView(this);
		layout.addView(stampButton,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,600));
		layout.addView(results);
		setContentView(layout);

		stampButton.setListener(this);
		// With null, the tests show that registered serials such as 20231 are recognised.
		stampButton.setHardwares(null);
		// Manual stamp on is what the tests need for verifyOtp and the long-press code dialog to
		// succeed.
		stampButton.setManualStampEnabled(true);
		stampButton.setStampMode(StampMode.StampModeTouch);
	}

	@Override
	public void onTouchStarted(StampAuthenticationSDK sdk)
	{
		results.append("touch started\n");
	}

	@Override
	public void onStampRecognized(StampAuthenticationSDK sdk,String id,String text,StampMethod method)
	{
		results.append("recognized " + id + " (" + text + ") by " + method + "\n");
	}

	@Override
	public void onStampResult(StampAuthenticationSDK sdk,StampResultNotifier result)
	{
		results.append("result " + result.getTimestampedId() + "\n");
	}

	@Override
	public void onStampError(StampError error,StampMethod method)
	{
		// Each line starts "error <code> " with a trailing space, so a count of "error 101 "
		// matches no longer code such as 1010.
		results.append("error " + error.getCode() + " " + error.getMessage() + " (" + method + ")\n");
	}
}
