/*
 * Runs a local HTTP server on a free port, points SettingsHelper at it and seeds the store with
 * two stamps before each test, then checks uploads and verification. The paused AsyncTask executor
 * is replaced with one that runs each task at once on the calling thread, so the network work of
 * uploadStoredStamps finishes inside that call and waitFor(0) then runs what was posted to the
 * main looper.
 */
package com.pelderio.stampauthenticationsdk;

import static com.pelderio.stampauthenticationsdk.example.ExampleRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.pelderio.stampauthenticationsdk.a.StampStore;

import stampserver.StandInStampServer;

@RunWith(RobolectricTestRunner.class)
public class StampServerTest
{
	private Context context;
	private StandInStampServer server;
	private StampStore store;

	@Before
	public void startServer() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		// Port 0 takes a free port, read back through getPort to build the server URL.
		server = new StandInStampServer(0);
		SettingsHelper.setServerUrl(context,"http://127.0.0.1:" + server.getPort());
		store = new StampStore(context);
		store.save("20231",1000,0,1,"a");
		store.save("20475",1001,0,2,"b");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	@Test
	public void uploadSendsStoredStampsWithDeviceIdThenEmptiesStore() throws Exception
	{
		// An offset of 500 s is set first, so the upload's Date header must visibly replace it;
		// both clocks are this machine's, so the new offset lies near zero.
		SettingsHelper.setTimeOffset(context,500);
		StampAuthenticationSDK.uploadStoredStamps(context);
		waitFor(0);
		assertEquals(1,server.uploads.size());
		JSONObject upload = new JSONObject(server.uploads.get(0));
		assertEquals(SettingsHelper.getDeviceId(context),upload.getString("deviceId"));
		JSONArray stamps = upload.getJSONArray("stamps");
		assertEquals("20231",stamps.getJSONObject(0).getString("id"));
		assertEquals("20475",stamps.getJSONObject(1).getString("id"));
		// The 200 answer to the upload must leave the store empty.
		assertTrue(store.getStamps().isEmpty());
		assertTrue(Math.abs(SettingsHelper.getTimeOffset(context)) < 5);
	}

	@Test
	public void uploadWithNoServerKeepsStamps()
	{
		// With the server stopped the connection fails, so both seeded stamps must stay.
		server.stop();
		StampAuthenticationSDK.uploadStoredStamps(context);
		waitFor(0);
		assertEquals(2,store.getStamps().size());
	}

	@Test
	public void verifyIsRefusedAndServerStaysDisabled()
	{
		// init comes first because getInstance returns null before it; the server answers /verify
		// with 403, so the result is Refused and the flag stays false.
		StampServer.init(context);
		assertEquals(StampServer.ServerResult.Refused,StampServer.getInstance().verify("any label"));
		assertFalse(SettingsHelper.isServerEnabled(context));
	}
}
