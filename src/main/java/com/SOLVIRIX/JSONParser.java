package com.SOLVIRIX;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class JSONParser {

	// Fetches the url and returns its body as JSON; an empty object when the fetch or the parse fails.
	public JSONObject getJsonFromUrl(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream input = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = input.read(buffer)) != -1) {
					body.write(buffer, 0, count);
				}
				input.close();
				return new JSONObject(body.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.w("JSONParser", "Could not read " + url, e);
			return new JSONObject();
		}
	}
}
