// Stand-in for the app's video API at www.videosync.example, a server that can't be had here.
// A small HTTP server on this machine (JDK only) that serves the files of one folder:
//   GET .../RRR/API/video_url.php[?date=...]  lists the folder as the API's JSON
//   GET .../RRR/videos/<name>                  the file's bytes, with a Content-Length
// It reads request lines as sent through a proxy (absolute form) and takes any query unparsed.
// Run: java stubs/videoapi/VideoApiStub.java <folder> <port>
package videoapi;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class VideoApiStub {

	static final String HOST = "http://www.videosync.example";

	public static void main(String[] args) throws Exception {
		start(new File(args[0]), Integer.parseInt(args[1]));
	}

	/** Serves the folder on the loopback port (0: a free one) until the returned socket is closed. */
	public static ServerSocket start(File folder, int port) throws Exception {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					new Thread(() -> answer(folder, client)).start();
				} catch (Exception closed) {
					// the server was closed
				}
			}
		}).start();
		return server;
	}

	static void answer(File folder, Socket client) {
		try (Socket socket = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String line = in.readLine();
			if (line == null) {
				return; // the app opens connections that it never sends on
			}
			String[] request = line.split(" ");
			for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
				// headers are not needed
			}
			String path = request[1];
			if (path.startsWith("http://")) {
				path = path.substring(path.indexOf('/', "http://".length()));
			}
			path = path.split("\\?", 2)[0];
			String status = "200 OK";
			String type = "application/json";
			byte[] body;
			File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
			if (path.equals("/RRR/API/video_url.php")) {
				body = listing(folder).getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/RRR/videos/") && file.isFile()) {
				type = "application/octet-stream";
				body = Files.readAllBytes(file.toPath());
			} else {
				status = "404 Not Found";
				type = "text/plain";
				body = "not found".getBytes(StandardCharsets.UTF_8);
			}
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String listing(File folder) {
		StringBuilder videos = new StringBuilder();
		File[] files = folder.listFiles(File::isFile);
		for (int i = 0; files != null && i < files.length; i++) {
			videos.append(i == 0 ? "" : ",").append("{\"video_name\":\"").append(HOST).append("/RRR/videos/")
					.append(files[i].getName()).append("\",\"video_size\":\"").append(files[i].length()).append("\"}");
		}
		return "{\"Data\":{\"data\":{\"Success\":\"1\",\"videos\":[" + videos + "]}}}";
	}
}
