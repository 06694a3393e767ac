/*
 * Downloads a list of videos in the background while a modal progress dialog shows one combined
 * percentage for all files, then reports the outcome in an alert. The constructor copies the
 * caller's list of maps, and each map must carry "url" and "video_name" keys. doInBackground first
 * adds up the sizes the server reports, then streams each file into the folder chosen by issdcard,
 * which also writes the static path shared with VideoPlayer. Progress strings pass through
 * publishProgress to onProgressUpdate, and the returned string (null on success) reaches
 * onPostExecute.
 */
package com.SOLVIRIX;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public final class DownloadFile extends AsyncTask<String, String, String> {

    private ProgressDialog pDialog;
	public static final int progress_bar_type = 0; 
	public ArrayList<HashMap<String, String>> download_video = new ArrayList<HashMap<String, String>>();
	public String[] videoLink;
	private Activity mainActivity = null;
	private Context mainContext = null;
	
	public DownloadFile(Activity activity, Context context,
			ArrayList<HashMap<String, String>> downloadvideo) {
		mainActivity = activity;
		mainContext = context;
		pDialog = new ProgressDialog(mainContext);

		// The maps are copied into this task's own list, so clearing the caller's list later, as
		// init.onPreExecute does, does not empty the work of a task already created.
		download_video.addAll(downloadvideo);
		
	}

	/**
	 * Before starting background thread Show Progress Bar Dialog
	 * */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pDialog.setMessage("Downloading " + download_video.size() + " file(s). Please wait...");
		pDialog.setIndeterminate(false);
		pDialog.setMax(100);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dialog cannot be cancelled by the user, so it stays up until onPostExecute dismisses
		// it.
		pDialog.setCancelable(false);
		pDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		pDialog.show();
	}

	/**
	 * Downloading file in background thread
	 * */
	@Override
	protected String doInBackground(String... f_url) {
		int count;
		File part = null;
		try {
			// First pass opens each URL only to read its Content-Length. A length the server does
			// not send comes back as -1 and is counted as 0 by Math.max, so the total can be
			// smaller than the bytes actually received.
			int lenghtOfFile = 0;
			for (int i = 0; i < download_video.size(); i++) {
				// url is the url to the video.
				URL url = new URL(download_video.get(i).get("url"));
				URLConnection conection = url.openConnection();
				conection.connect();
				// this will get you the size of the video in bytes at the server.
				lenghtOfFile = lenghtOfFile + Math.max(0, conection.getContentLength());
				((HttpURLConnection) conection).disconnect();
			}
			// download the file
			if (issdcard()) {
				File folder_create = new File(VideoPlayer.str_pathfoldarESd);
				folder_create.mkdirs();
				// total is not reset for each file, so the percentage covers all files together.
				// For example, files of 1000 and 3000 bytes give a total length of 4000, and after
				// the first file plus 1000 bytes of the second, 2000*100/4000 publishes "50".
				long total = 0;
				for (int i = 0; i < download_video.size(); i++) {
					// url is the url to the video.
					URL url = new URL(download_video.get(i).get("url"));
					URLConnection conection = url.openConnection();
					conection.connect();
					File outputFileName = new File(folder_create, download_video.get(i).get("video_name")); 
					try (InputStream input = new BufferedInputStream(url.openStream(), 5120);
							OutputStream output = new FileOutputStream(outputFileName)) {
						// part remembers the file being written so the catch block can delete a
						// partial file. It is cleared once the streams close, so a finished file
						// survives if a later file fails.
						part = outputFileName;
						byte data[] = new byte[5120];
						while ((count = input.read(data)) != -1) {
							total += count;
							// publishing the progress....
							if (lenghtOfFile > 0)
								publishProgress("" + (int) ((total * 100) / lenghtOfFile)); // this is method for setting progress on progress dialog.
							output.write(data, 0, count);
						}
						output.flush();
					}
					part = null;
					((HttpURLConnection) conection).disconnect();
				}
			} else {
				File file = new File(VideoPlayer.str_pathfoldarISd);
				file.mkdirs();
				long total = 0;
				for (int i = 0; i < download_video.size(); i++) {
					URL url = new URL(download_video.get(i).get("url"));
					URLConnection conection = url.openConnection();
					conection.connect();
					// downlod the file
					File outputFileName = new File(VideoPlayer.str_pathfoldarISd + download_video.get(i).get("video_name")); // this set the path of location and set the name to the video which you download
					try (InputStream input = new BufferedInputStream(url.openStream(), 5120);
							OutputStream output = new FileOutputStream(outputFileName)) {
						part = outputFileName;
						byte data[] = new byte[5120];
						while ((count = input.read(data)) != -1) {
							total += count;
							// publishing the progress....
							if (lenghtOfFile > 0)
								publishProgress("" + (int) ((total * 100) / lenghtOfFile));
							output.write(data, 0, count);
						}
						output.flush();
					}
					part = null;
					((HttpURLConnection) conection).disconnect();
				}
			}
		} catch (Exception e) {
			Log.w("DownloadFile", "Download Error", e);
			if (part != null) {
				part.delete();
			}
			// A non-null result becomes the alert's message, and null stands for success.
			return "Download Failed";
		}
		return null;
	}

	/**
	 * Updating progress bar
	 * */
	protected void onProgressUpdate(String... progress) {
		// setting progress percentage
		pDialog.setProgress(Integer.parseInt(progress[0]));
	}

	/**
	 * After completing background task Dismiss the progress dialog
	 * **/
	@Override
	protected void onPostExecute(String file_url) {
		pDialog.dismiss();

		AlertDialog alertDialog = new AlertDialog.Builder(mainActivity).create();
		alertDialog.setTitle("Title of Box");
		alertDialog.setMessage(file_url == null ? "Download Complete" : file_url);
		alertDialog.setButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();
	}
	
	@SuppressLint("SdCardPath")
	public boolean issdcard() {
		boolean is_sdcard_status = false;

		if (new File("/mnt/sdcard/external_sd").exists()) {
			VideoPlayer.str_pathfoldarESd = "/mnt/sdcard/external_sd/RRR/";
			Log.d("EXTERNAL SD PATH", VideoPlayer.str_pathfoldarESd);
			Log.d("INTERNAL SD PATH ", VideoPlayer.str_pathfoldarISd);
			is_sdcard_status = true;
		} else if (new File("/mnt/external_sd").exists()) {
			VideoPlayer.str_pathfoldarESd = "/mnt/external_sd/RRR/";
			Log.d("EXTERNAL SD PATH", VideoPlayer.str_pathfoldarESd);
			Log.d("INTERNAL SD PATH ", VideoPlayer.str_pathfoldarISd);
			is_sdcard_status = true;
		} else if (new File("/storage/sdcard1").exists()) {
			VideoPlayer.str_pathfoldarESd = "/storage/sdcard1/RRR/";
			Log.d("EXTERNAL SD PATH", VideoPlayer.str_pathfoldarESd);
			Log.d("INTERNAL SD PATH ", VideoPlayer.str_pathfoldarISd);
			is_sdcard_status = true;
		} else if (new File("/storage/extSdCard").exists()) {
			VideoPlayer.str_pathfoldarESd = "/storage/extSdCard/RRR/";
			Log.d("EXTERNAL SD PATH", VideoPlayer.str_pathfoldarESd);
			Log.d("INTERNAL SD PATH ", VideoPlayer.str_pathfoldarISd);
			is_sdcard_status = true;
		} else {
			Log.d("EXTERNAL SD PATH NOT SD", VideoPlayer.str_pathfoldarESd);
			Log.d("INTERNAL SD PATH NOT SD", VideoPlayer.str_pathfoldarISd);
			is_sdcard_status = false;
		}
		return is_sdcard_status;
	}

}
