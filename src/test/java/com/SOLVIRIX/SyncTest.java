/*
 * Robolectric tests of the sync and download flow, run against VideoApiStub. Setup empties the
 * app's folder, writes two random files into a temp folder and serves it on a free loopback port.
 * The http.proxy properties send the activity's HTTP requests to that server. Each test clicks
 * sync or the Download menu item, waits in awaitResult for a toast or the final dialog, then
 * checks messages, the stored sync date and the files in the app's folder.
 */
package com.SOLVIRIX;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import videoapi.VideoApiStub;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	static final String NOTHING_NEW = "No New Files To Download for today date";

	File served;
	ServerSocket server;
	ActivityController<VideoPlayer> controller;
	VideoPlayer activity;

	@Before
	public void serveTwoFiles() throws Exception {
		VideoPlayerTest.folderWith();
		served = Files.createTempDirectory("served").toFile();
		Random random = new Random();
		for (String name : new String[] {"one.3gp", "two.mp4"}) {
			// Lengths run from 6000 to 11999 bytes with random content, so the two files differ
			// and a byte-for-byte match shows a real download.
			byte[] bytes = new byte[6000 + random.nextInt(6000)];
			random.nextBytes(bytes);
			Files.write(new File(served, name).toPath(), bytes);
		}
		// Port 0 takes any free port; stopServer closes the socket, which ends the stub's accept
		// loop.
		server = VideoApiStub.start(served, 0);
		// The stub strips the absolute-form host from each proxied request line, so every app URL
		// is answered from the served folder.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
		controller = Robolectric.buildActivity(VideoPlayer.class).setup();
		activity = controller.get();
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	void sync() {
		activity.findViewById(R.id.button_sync).performClick();
	}

	/** Idles the main looper, in a bounded wait, until the sync ends in a toast or the download's closing dialog. */
	static void awaitResult() throws Exception {
		// The cap is 1000 rounds of idling plus 10 ms of sleep. With no dialog, String.valueOf
		// turns null into "null", which fails the match. On timeout the loop just ends and the
		// caller's assertions report the failure.
		for (int i = 0; i < 1000 && ShadowToast.getLatestToast() == null && !String.valueOf(dialogMessage()).matches("Download (Complete|Failed)"); i++) {
			VideoPlayerTest.idle();
			Thread.sleep(10);
		}
	}

	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	void assertDownloaded() throws Exception {
		assertEquals("Download Complete", dialogMessage());
		for (File file : served.listFiles()) {
			// Each served file must match, byte for byte, the file of the same name in the app's
			// folder.
			assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(VideoPlayerTest.FOLDER, file.getName()).toPath()));
		}
	}

	@Test
	public void syncDownloadsNewFilesThenAfterResumeFindsNothingNew() throws Exception {
		sync();
		awaitResult();
		assertDownloaded();
		assertFalse(activity.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE).getString("sync_button_date", "").isEmpty());
		for (File file : VideoPlayerTest.FOLDER.listFiles()) {
			// A fixed modification time lets the second sync be checked for leaving the files
			// untouched.
			file.setLastModified(1000000L);
		}

		controller.pause().resume();
		// Clearing the first run's "Download Complete" dialog keeps awaitResult from returning at
		// once.
		ShadowAlertDialog.reset();
		sync();
		awaitResult();
		assertEquals(NOTHING_NEW, ShadowToast.getTextOfLatestToast());
		for (File file : VideoPlayerTest.FOLDER.listFiles()) {
			assertEquals(1000000L, file.lastModified());
		}
	}

	@Test
	public void syncSaysDownloadFailedWhenAListedVideoIsGoneFromTheServer() throws Exception {
		sync();
		// Waits until the app has read both listing entries, so two.mp4 is listed but then
		// answered with 404.
		for (int i = 0; i < 1000 && activity.Web_video_name.size() < 2; i++) {
			Thread.sleep(10);
		}
		new File(served, "two.mp4").delete();
		awaitResult();
		assertEquals("Download Failed", dialogMessage());
		assertFalse(new File(VideoPlayerTest.FOLDER, "two.mp4").exists());
	}

	@Test
	public void menuDownloadFetchesNewFiles() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.btn_download);
		awaitResult();
		assertDownloaded();
	}

	@Test
	public void syncOfflineSaysNoConnection() {
		// The test expects the toast straight after the click, with no looper idling.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		sync();
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void syncWithServerDownSaysNothingNew() throws Exception {
		// With the port closed, the test expects the same toast as when nothing new is listed.
		server.close();
		sync();
		awaitResult();
		assertEquals(NOTHING_NEW, ShadowToast.getTextOfLatestToast());
	}
}
