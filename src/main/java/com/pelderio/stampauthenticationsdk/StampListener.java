/*
 * Declares the callbacks the SDK makes to the host app, with the enums that choose how a stamp is
 * read (touch, sound, either, or both) and that report how a stamp was actually read, where OTP is
 * added as a third way.
 */
package com.pelderio.stampauthenticationsdk;

/**
 * Implemented by the host app: the SDK tells it of touches, recognised stamps and errors.
 */
public interface StampListener
{
	enum StampMode
	{
		StampModeTouch, StampModeSound, StampModeTouchOrSound, StampModeTouchAndSound
	}

	enum StampMethod
	{
		StampMethodTouch, StampMethodSound, StampMethodOTP
	}

	void onTouchStarted(StampAuthenticationSDK sdk);

	void onStampRecognized(StampAuthenticationSDK sdk,String id,String text,StampMethod method);

	void onStampResult(StampAuthenticationSDK sdk,StampResultNotifier result);

	void onStampError(StampError error,StampMethod method);
}
