/*
 * An activity that plays a randomly chosen video from a local folder and syncs new videos from a
 * web service. The folder is the RRR folder on an external card when issdcard finds one, and the
 * RRR folder under external storage otherwise. onCreate prepares that folder, copies any bundled
 * raw videos into it, binds the views and installs the click handlers. The play button rescans the
 * folder and plays a random file with the main layout hidden until playback ends. The sync button
 * and the download menu item save the current time to preferences and run init, which fetches a
 * JSON list, drops entries already present locally, and hands the rest to DownloadFile.
 */
package com.SOLVIRIX;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayer extends Activity{
	
	VideoView video_screen;
	Button play_video,button_sync;
	LinearLayout lin_mainbg;
	Context context;
	/**
	 * Static so that the static randomnumber can read its size.
	 */
	private static ArrayList<HashMap<String,String>> video_List;
	public ArrayList<HashMap<String, String>> Web_video_name;
	public ArrayList<HashMap<String, String>> download_video;
	public ArrayList<HashMap<String, String>> folder_filename;
	String last_sync_date,last_sync_time;
	/**
	 * ran_number holds the current pick. temp_number holds the previous pick; it starts at -1, so
	 * the first draw is always accepted.
	 */
	static int ran_number;
	static int temp_number = -1;
	/**
	 * Playback position saved in onPause and restored in onResume, which then resets it to 0.
	 */
	public static int lengthplay = 0;
	SharedPreferences settings;
	int counter_video = 0;
	/**
	 * Written by issdcard. It stays empty until a card mount point has been found.
	 */
	public static String str_pathfoldarESd = "";
	/**
	 * Computed once when the class loads. It ends with "/" so that file names can be appended
	 * directly.
	 */
	public static final String str_pathfoldarISd = Environment.getExternalStorageDirectory() + "/RRR/";
	Boolean flag = true;
	int len,b1=0;
	/**
	 * While false, the sync button ignores presses. It is cleared when a sync starts and set again
	 * in onCreate and onResume.
	 */
	boolean mboolean = false;
	File folder_create;
	
	 /**
	  * Raw resource ids that savecontent copies into the video folder. The array is empty, so
	  * nothing is copied.
	  */
	 final Integer[] Raw_folder_videos = {
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplayer);
		
		// The folder is created before savecontent writes into it. initilizaton has to run before
		// Clickevent because it binds the buttons that receive the listeners.
		foldercreation();
		savecontent();
		initilizaton();
		mboolean = true;
		Clickevent();
	}
	
	@Override
	protected void onPause() {
		video_screen.pause();
		// Saves the position so onResume can seek back to it.
		lengthplay = video_screen.getCurrentPosition();
		super.onPause();
	}
	
	private void Clickevent() {
		
		play_video.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The folder is rescanned before every play, so files downloaded since the last
				// scan are included.
				gettingcontent();
				if(video_List.size() > 0)
				{
					lin_mainbg.setVisibility(View.GONE);
					randomnumber();
					video_screen.setVisibility(View.VISIBLE);
					video_screen.setVideoPath(video_List.get(ran_number).get("path video"));
		            video_screen.start();
		            // When the video ends, the main layout returns and the video view is hidden.
		            video_screen.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {	
						@Override
						public void onCompletion(MediaPlayer mp) {
							lin_mainbg.setVisibility(View.VISIBLE);
							video_screen.setVisibility(View.GONE);
						}
					});
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayer.this);
					builder.setMessage("No any Video in folder");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id) 
								{
									dialog.dismiss();
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		});
		
		button_sync.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Fills folder_filename, which init.onPostExecute compares against the server
				// list.
				gettingfilename();
				if(mboolean)
					
					if(isOnline())
					{
						// The previous sync date and time are read before storingsystemdateandtime
						// overwrites them, so init asks the server with the prior sync time.
						settings = getSharedPreferences("PREFS_NAME", MODE_PRIVATE);
							  	last_sync_date = settings.getString("sync_button_date", "");
							  	last_sync_time = settings.getString("sync_button_time", "");
						storingsystemdateandtime();
						// Clearing the flag stops repeated taps from starting overlapping syncs
						// until onResume sets it again.
						mboolean = false;	
						new init().execute();
					}
					else
					{
						Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
					}
			}
		});
	}

	private void initilizaton() {
		
		video_List = new ArrayList<HashMap<String, String>>();
		Web_video_name = new ArrayList<HashMap<String,String>>();
		folder_filename = new ArrayList<HashMap<String,String>>();
		download_video = new ArrayList<HashMap<String,String>>();
		button_sync = findViewById(R.id.button_sync);
		play_video = findViewById(R.id.button1);
		video_screen = findViewById(R.id.videoView1);
		lin_mainbg = findViewById(R.id.videoplayer_lin_main);	
		button_sync.setEnabled(true);
		
	}

	private void foldercreation() {
		
		if(issdcard())
		{
			folder_create = new File(str_pathfoldarESd);
			if (!folder_create.exists()) {
				if (folder_create.mkdir()) { //directory is created;
				}
			}
		}
		else
		{
			folder_create = new File(str_pathfoldarISd);
			if (!folder_create.exists()) {
				if (folder_create.mkdir()) { //directory is created;
				}
			}
		}
	}
	
	private void gettingfilename() {
		
		if(folder_filename != null)
			folder_filename.clear();
		if(issdcard())
		{
			folder_create = new File(str_pathfoldarESd);
		}
		else
		{	
			folder_create = new File(str_pathfoldarISd);
		}
		if(folder_create.exists())
		{
			File[] file = folder_create.listFiles();
			// Only regular files are listed. Each file's byte length is stored as a decimal
			// string, which init compares as text with the server's video_size.
			if(file.length > 0)
			{
				for (File temp_file : file) {
				    if(temp_file.isFile()){
						HashMap<String, String> video_filename = new HashMap<String, String>();
						String name_video =  temp_file.getName();
						long size = temp_file.length();
						video_filename.put("fol_filename", name_video);
						video_filename.put("fol_filesize", String.valueOf(size));
						folder_filename.add(video_filename);
				    }
				}
			}
		}
	}
	
	private static void randomnumber() {
		
		Random random_number = new Random();
		// This is nextInt(size), giving an index from 0 to size-1; for example, size 3 yields 0, 1
		// or 2. If the draw repeats the previous video and more than one video exists, the method
		// draws again, so the same video is not played twice in a row.
		ran_number = random_number.nextInt((video_List.size() - 1) - 0 + 1) + 0;
		// only retry for a different video when there is more than one to choose from
		if(temp_number == ran_number && video_List.size() > 1)
		{
			randomnumber();
		}
		else
		{
			temp_number = ran_number;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mboolean = true;
		if(video_screen != null)
		{
			// Resumes from the position saved in onPause.
			video_screen.seekTo(lengthplay);
			video_screen.start();
		}
		lengthplay = 0;
	}
	
	private void gettingcontent() {
		
		if(video_List != null)
			video_List.clear();
		if(issdcard())
		{
			folder_create = new File(str_pathfoldarESd);
		}
		else
		{	
			folder_create = new File(str_pathfoldarISd);
		}
		if(folder_create.exists())
		{
			File[] file = folder_create.listFiles();
			// Every entry is added, including subdirectories, unlike gettingfilename, which keeps
			// only files.
			for(int i =0; i<file.length;i++)
			{
				HashMap<String, String> song = new HashMap<String, String>(); 
					song.put("path video", file[i].getPath());
				video_List.add(song);
			}
		}
	}
	
	private void savecontent() {
		
		InputStream inputStream = null;
		OutputStream myOutput = null;
		for(int i = 0; i<Raw_folder_videos.length;i++)
		{
			// counter_video numbers the output files as Raw_fol_videosN.3gp. The field is never
			// reset, so numbering would continue on a second call.
			counter_video = counter_video + 1;
			if(issdcard())
			{
				File folder_create = new File(str_pathfoldarESd);
				if (!folder_create.exists()) {
					if (folder_create.mkdir()) { //directory is created;
					}
				}
				inputStream = getResources().openRawResource(Raw_folder_videos[i]);
				File outputFileName = new File(folder_create, "Raw_fol_videos" + counter_video + ".3gp"); 
				try {
					myOutput = new FileOutputStream(outputFileName);
				} catch (FileNotFoundException e2) {
					e2.printStackTrace();
				}
			}
			else
			{
				File folder_create = new File(str_pathfoldarISd);
				if (!folder_create.exists()) {
					if (folder_create.mkdir()) { //directory is created;
					}
				}
				inputStream = getResources().openRawResource(Raw_folder_videos[i]);
				String outFileName = str_pathfoldarISd + "Raw_fol_videos" +counter_video+".3gp";
				try {
					myOutput = new FileOutputStream(outFileName);
				} catch (FileNotFoundException e2) {
					e2.printStackTrace();
				}
			}
				// Transfer bytes from in to out 
				byte[] buffer = new byte[1024];
				int length;

				try {
					// Copies the resource in 1 KB chunks and stops when read returns 0 or -1.
					while ((length = inputStream.read(buffer)) > 0) {
						try {
							myOutput.write(buffer, 0, length);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				

					try {
						myOutput.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}

					try {
						myOutput.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.btn_download:
			
			// Unlike the sync button, this path does not refresh folder_filename and does not
			// check mboolean. The comparison therefore uses the listing left by the last
			// sync-button press.
			if(isOnline())
			{
				settings = getSharedPreferences("PREFS_NAME", MODE_PRIVATE);
				  	last_sync_date = settings.getString("sync_button_date", "");
				  	last_sync_time = settings.getString("sync_button_time", "");
				storingsystemdateandtime();
				new init().execute();
			}
			else
			{
				Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();				
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	private void storingsystemdateandtime() {
		
		Calendar c = Calendar.getInstance();
		int pYear = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, hence the +1. No field is zero-padded, so March 5 gives
		// month "3" and day "5", and 9:07:03 gives "9:7:3".
		int pMonth = c.get(Calendar.MONTH);
		int pDay = c.get(Calendar.DAY_OF_MONTH);
		String current_date = (String.valueOf(pYear)) + "-" + (String.valueOf(pMonth + 1)) + "-" + (String.valueOf(pDay));
		String  time = (String.valueOf(c.get(Calendar.HOUR_OF_DAY))) + ":" + (String.valueOf(c.get(Calendar.MINUTE))) + ":" + (String.valueOf(c.get(Calendar.SECOND)));
		settings = getSharedPreferences("PREFS_NAME", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
			editor.putString("sync_button_date", current_date);
			editor.putString("sync_button_time", time);
		editor.commit();
	}
	
	public boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Returns true only when there is an active network that reports itself as connected.
		return netInfo != null && netInfo.isConnectedOrConnecting() && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
	}
	
	@SuppressLint("SdCardPath")
	public boolean issdcard() {
		boolean is_sdcard_status = false;

		if (new File("/mnt/sdcard/external_sd").exists()) {
			str_pathfoldarESd = "/mnt/sdcard/external_sd/RRR/";
			Log.d("EXTERNAL SD PATH", str_pathfoldarESd);
			Log.d("INTERNAL SD PATH ", str_pathfoldarISd);
			is_sdcard_status = true;
		} else if (new File("/mnt/external_sd").exists()) {
			str_pathfoldarESd = "/mnt/external_sd/RRR/";
			Log.d("EXTERNAL SD PATH", str_pathfoldarESd);
			Log.d("INTERNAL SD PATH ", str_pathfoldarISd);
			is_sdcard_status = true;
		} else if (new File("/storage/sdcard1").exists()) {
			str_pathfoldarESd = "/storage/sdcard1/RRR/";
			Log.d("EXTERNAL SD PATH", str_pathfoldarESd);
			Log.d("INTERNAL SD PATH ", str_pathfoldarISd);
			is_sdcard_status = true;
		} else if (new File("/storage/extSdCard").exists()) {
			str_pathfoldarESd = "/storage/extSdCard/RRR/";
			Log.d("EXTERNAL SD PATH", str_pathfoldarESd);
			Log.d("INTERNAL SD PATH ", str_pathfoldarISd);
			is_sdcard_status = true;
		} else {
			Log.d("EXTERNAL SD PATH NOT SD", str_pathfoldarESd);
			Log.d("INTERNAL SD PATH NOT SD", str_pathfoldarISd);
			is_sdcard_status = false;
		}
		return is_sdcard_status;
	}

	@Override
	public void onBackPressed() {
		
		// If the main layout is showing, the user is asked to confirm exit. Otherwise a video is
		// on screen, so back stops it and returns to the main layout.
		if(lin_mainbg.getVisibility() == View.VISIBLE)
		{
				AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayer.this);
				builder.setMessage("Do you want to Exit...");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id) 
							{
								VideoPlayer.this.finish();
							}
						});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener()
				{@Override
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.dismiss();
				}});
				AlertDialog dialog = builder.create();
				dialog.show();
		}
		else
		{
			video_screen.stopPlayback();
			lin_mainbg.setVisibility(View.VISIBLE);
			video_screen.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Clears both lists on the UI thread, fetches the server list in the background, and compares
	 * it with the local files back on the UI thread.
	 */
	private class init extends AsyncTask<Void, Void, Void> {

		String url;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Web_video_name.clear();
			download_video.clear();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// An empty stored date and time means no sync has happened before, so no date
			// parameter is sent. Otherwise the previous date and time are sent joined by "%".
			if (last_sync_date.equalsIgnoreCase("") && last_sync_time.equalsIgnoreCase("")) {
				url = "http://www.videosync.example/RRR/API/video_url.php?";
			} else {
				url = "http://www.videosync.example/RRR/API/video_url.php?date="+ last_sync_date + "%" + last_sync_time;
			}
			JSONParser jp = new JSONParser();
			JSONObject jsonFromUrl = jp.getJsonFromUrl(url);
			try {

				// The expected shape is Data.data with Success equal to "1" and a videos array.
				// Each video_name field holds a full URL, and its last path segment becomes the
				// local file name, so ".../clips/a.mp4" becomes "a.mp4".
				JSONObject json1 = jsonFromUrl.getJSONObject("Data");
				JSONObject json2 = json1.getJSONObject("data");
				if (json2.getString("Success").equalsIgnoreCase("1")) {
					JSONArray data1 = json2.getJSONArray("videos");
					for (int k = 0; k < data1.length(); k++) {

						HashMap<String, String> saved = new HashMap<String, String>();
						JSONObject ca = data1.getJSONObject(k);
						String ur = ca.getString("video_name");
						String file_size = ca.getString("video_size");
						saved.put("url", ur);

						String[] path = ur.split("/");
						String video_name = path[path.length - 1];
						saved.put("video_name", video_name);
						saved.put("video_size", file_size);
						Web_video_name.add(saved);
					}
				}
			} catch (JSONException e) {
				// Entries parsed before the error stay in Web_video_name and are still compared.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			for (int p = 0; p < Web_video_name.size(); p++) {
				flag = true;
				for (int r = 0; r < folder_filename.size(); r++) {
					// An entry is skipped only when some local file matches both its name
					// (ignoring case) and its size. A file with the same name but a different size
					// is downloaded again into the same path.
					if (folder_filename.get(r).get("fol_filename").equalsIgnoreCase(Web_video_name.get(p).get("video_name")) &&
						folder_filename.get(r).get("fol_filesize").equalsIgnoreCase(Web_video_name.get(p).get("video_size")))
					{
						flag = false;
					}
				}
				if (flag) {
					HashMap<String, String> list_array_value = new HashMap<String, String>();
					list_array_value.put("url",Web_video_name.get(p).get("url"));
					list_array_value.put("video_name",Web_video_name.get(p).get("video_name"));
					download_video.add(list_array_value);
				}
			}

			// With nothing new, a toast is shown. Otherwise DownloadFile receives a copy of the
			// list, so the next init can clear this one.
			if (download_video.size() == 0) {
				Toast.makeText(getApplicationContext(),"No New Files To Download for today date", Toast.LENGTH_LONG).show();
			} else {
				
				DownloadFile DF = new DownloadFile(VideoPlayer.this, VideoPlayer.this, download_video);
				DF.execute();
			}
		}

	}

}
