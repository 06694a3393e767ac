/*
 * Robolectric tests of VideoPlayer's panel, playback, back handling and pause/resume. Before each
 * test, launch empties and deletes the app's folder, builds the activity through setup() and idles
 * the main looper. Tests fill the folder with folderWith, click views or call lifecycle and back
 * methods, then read state through ShadowVideoView and ShadowAlertDialog. SyncTest reuses FOLDER,
 * folderWith and idle.
 */
package com.SOLVIRIX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	/**
	 * A fixed path shared by every test in the run, so each setup must clear it.
	 */
	static final File FOLDER = new File(VideoPlayer.str_pathfoldarISd);

	ActivityController<VideoPlayer> controller;
	VideoPlayer activity;

	/** Empties the app's folder, which lives on for the whole run, then puts the given files in it. */
	static void folderWith(String... names) throws Exception {
		File[] old = FOLDER.listFiles();
		// listFiles gives null when the folder does not exist yet, which the loop allows for. Only
		// direct entries are deleted, so the folder is expected to hold no subfolders.
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		FOLDER.mkdirs();
		for (String name : names) {
			FileOutputStream out = new FileOutputStream(new File(FOLDER, name));
			// Each file holds the bytes of its own name, which is enough content for the player
			// tests.
			out.write(name.getBytes("UTF-8"));
			out.close();
		}
	}

	@Before
	public void launch() throws Exception {
		folderWith();
		// Removing the emptied folder lets startShowsPanelAndMakesFolder show that the activity
		// recreates it.
		FOLDER.delete();
		controller = Robolectric.buildActivity(VideoPlayer.class).setup();
		activity = controller.get();
		// Runs the work that startup posted, so tests begin from a settled screen.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	ShadowVideoView video() {
		return shadowOf((VideoView) view(R.id.videoView1));
	}

	@Test
	public void startShowsPanelAndMakesFolder() {
		assertTrue(FOLDER.isDirectory());
		assertEquals(View.VISIBLE, view(R.id.videoplayer_lin_main).getVisibility());
		assertTrue(view(R.id.button1).isShown());
		assertTrue(view(R.id.button_sync).isShown());
		assertEquals(View.GONE, view(R.id.videoView1).getVisibility());
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Download", menu.findItem(R.id.btn_download).getTitle().toString());
	}

	@Test
	public void playPicksAnotherVideoEachTimeAndPanelReturnsOnCompletion() throws Exception {
		// With two files, the assertion after the second click expects the other file to be
		// chosen.
		folderWith("a.3gp", "b.3gp");
		view(R.id.button1).performClick();
		assertEquals(View.GONE, view(R.id.videoplayer_lin_main).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.videoView1).getVisibility());
		assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
		String first = video().getVideoPath();
		// Compares parents as absolute files, because the player's path may be absolute while
		// FOLDER may not be.
		assertTrue(new File(first).getParentFile().equals(FOLDER.getAbsoluteFile()));

		// Calls the stored completion listener directly, with a null player, to simulate the video
		// ending.
		video().getOnCompletionListener().onCompletion(null);
		assertEquals(View.VISIBLE, view(R.id.videoplayer_lin_main).getVisibility());
		assertEquals(View.GONE, view(R.id.videoView1).getVisibility());

		view(R.id.button1).performClick();
		assertNotEquals(first, video().getVideoPath());
	}

	@Test
	public void playWithEmptyFolderSaysSo() {
		view(R.id.button1).performClick();
		assertEquals("No any Video in folder", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, view(R.id.videoplayer_lin_main).getVisibility());
	}

	@Test
	public void backOnPanelAsksToExitAndYesFinishes() {
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to Exit...", shadowOf(dialog).getMessage().toString());
		// The negative button dismisses the dialog and leaves the activity running. The positive
		// button, below, finishes it.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(!dialog.isShowing() && !activity.isFinishing());

		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backWhilePlayingStopsAndShowsPanel() throws Exception {
		folderWith("a.3gp");
		view(R.id.button1).performClick();
		activity.onBackPressed();
		assertEquals(ShadowVideoView.STOP, video().getCurrentVideoState());
		assertEquals(View.VISIBLE, view(R.id.videoplayer_lin_main).getVisibility());
		assertEquals(View.GONE, view(R.id.videoView1).getVisibility());
	}

	@Test
	public void pauseKeepsPositionAndResumeSeeksBackToIt() throws Exception {
		folderWith("a.3gp");
		view(R.id.button1).performClick();
		VideoView videoView = (VideoView) view(R.id.videoView1);
		// Seeking to 4200 ms before pausing gives a known position for resume to restore.
		videoView.seekTo(4200);

		controller.pause();
		assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
		// Resetting to 0 while paused shows that the 4200 read after resume comes from the
		// activity seeking back.
		videoView.seekTo(0);
		controller.resume();
		assertEquals(4200, videoView.getCurrentPosition());
		assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
	}
}
