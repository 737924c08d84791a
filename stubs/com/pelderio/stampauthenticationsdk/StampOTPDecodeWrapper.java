// Stand-in for the maker's native stamp decoder library and its JNI wrapper, written in Java.
package com.pelderio.stampauthenticationsdk;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decodes the stand-in stamps' signals (see README.md): taps whose presses carry the serial's
 * last three digits, a steady tone of 1000 + 100 x (serial mod 100) Hz, and an RFC 6238 code
 * keyed with the serial's decimal text. The handle it gives out is the decoder's time offset in seconds.
 */
public class StampOTPDecodeWrapper
{
	private static final int SAMPLE_RATE = 44100;

	public long initialize(int timeOffset)
	{
		return timeOffset;
	}

	/**
	 * Press, gap, press, gap, press, gap, press: presses of 100 + 20 x digit ms, gaps of 150 ms,
	 * a last press of 500 ms; each interval within 8 ms.
	 */
	public String[] touch_input(long handle,int count,int[] intervals,long[] ids,int idCount)
	{
		if (count == 7)
		{
			for (int i = 0; i < idCount; i++)
			{
				String digits = String.format("%03d",ids[i] % 1000);
				int[] expected = new int[7];
				for (int d = 0; d < 3; d++)
				{
					expected[2 * d] = 100 + 20 * (digits.charAt(d) - '0');
					expected[2 * d + 1] = 150;
				}
				expected[6] = 500;
				boolean match = true;
				for (int k = 0; k < 7; k++)
				{
					match &= Math.abs(intervals[k] - expected[k]) <= 8;
				}
				if (match)
				{
					return new String[]{Long.toString(ids[i]),digits};
				}
			}
		}
		return new String[]{"-1",""};
	}

	/**
	 * Measures each stamp's tone in the window (Goertzel) and returns the stamp whose tone carries
	 * most of the window's energy.
	 */
	public String[] sound_input(long handle,float[] samples,int idCount,long[] ids)
	{
		double energy = 0;
		for (float sample : samples)
		{
			energy += sample * sample;
		}
		int best = -1;
		double bestShare = 0.5;
		for (int i = 0; i < idCount; i++)
		{
			double coefficient = 2 * Math.cos(2 * Math.PI * frequency(ids[i]) / SAMPLE_RATE);
			double s1 = 0;
			double s2 = 0;
			for (float sample : samples)
			{
				double s0 = sample + coefficient * s1 - s2;
				s2 = s1;
				s1 = s0;
			}
			double power = s1 * s1 + s2 * s2 - coefficient * s1 * s2;
			// A steady tone of amplitude A gives a power of (A N / 2)^2 and an energy of A^2 N / 2.
			double share = energy > 0 ? 2 * power / (samples.length * energy) : 0;
			if (share > bestShare)
			{
				best = i;
				bestShare = share;
			}
		}
		return best < 0 ? new String[]{"-1",""} : new String[]{Long.toString(ids[best]),Long.toString(frequency(ids[best]))};
	}

	private static long frequency(long id)
	{
		return 1000 + 100 * (id % 100);
	}

	/**
	 * The SDK hands the code's digits in reverse; the current and the previous 30 s step count.
	 */
	public boolean otp_input(long handle,int reversedCode,long id)
	{
		long step = (System.currentTimeMillis() / 1000L - handle) / 30;
		return reversedCode == reversedCode(id,step) || reversedCode == reversedCode(id,step - 1);
	}

	private static int reversedCode(long id,long step)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(Long.toString(id).getBytes(StandardCharsets.US_ASCII),"HmacSHA1"));
			byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
			int offset = hash[hash.length - 1] & 0xf;
			int code = (ByteBuffer.wrap(hash,offset,4).getInt() & 0x7fffffff) % 1000000;
			return Integer.parseInt(new StringBuilder(String.format("%06d",code)).reverse().toString());
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
