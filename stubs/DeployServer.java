// Stand-in for the two hosts that UpdateService talks to and that can't be had here:
// deploy.example (the update list and the plugin downloads) and stats.example (error reports).
// Run as: java stubs/DeployServer.java PORT FOLDER, then point the JVM's http.proxyHost and
// http.proxyPort at 127.0.0.1:PORT. It lists and serves each file in FOLDER.

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;

public class DeployServer {

	private static final String DEPLOY = "http://deploy.example/";

	public static void main(String[] args) throws Exception {
		File folder = new File(args[1]);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50,
				InetAddress.getByName("127.0.0.1"));
		while (true) {
			Socket socket = server.accept();
			try {
				answer(socket, folder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			socket.close();
		}
	}

	private static void answer(Socket socket, File folder) throws Exception {
		String line = new BufferedReader(new InputStreamReader(
				socket.getInputStream(), "UTF-8")).readLine();
		// a proxied request line holds the whole URL
		String url = line.substring(line.indexOf(' ') + 1,
				line.lastIndexOf(" HTTP/"));
		byte[] body = null;
		if (url.startsWith("http://stats.example/wapebs.4.4?msg=")) {
			System.out.println("report: "
					+ URLDecoder.decode(url.substring(url.indexOf("msg=") + 4), "UTF-8"));
			body = new byte[0];
		} else if (url.startsWith(DEPLOY + "sdkdeploy")) {
			System.out.println("update query: " + url.substring(url.indexOf('?') + 1));
			StringBuffer json = new StringBuffer("{\"plugins\":[");
			for (File f : folder.listFiles()) {
				StringBuffer md5 = new StringBuffer();
				for (byte b : MessageDigest.getInstance("MD5").digest(
						Files.readAllBytes(f.toPath()))) {
					md5.append(String.format("%02x", b));
				}
				json.append((json.length() > 12 ? "," : "") + "{\"name\":\""
						+ f.getName() + "\",\"url\":\"" + DEPLOY + f.getName()
						+ "\",\"md5\":\"" + md5 + "\"}");
			}
			body = json.append("]}").toString().getBytes("UTF-8");
		} else if (url.startsWith(DEPLOY)) {
			File f = new File(folder, url.substring(DEPLOY.length()));
			if (f.isFile()) {
				body = Files.readAllBytes(f.toPath());
			}
		}
		OutputStream out = socket.getOutputStream();
		out.write(((body == null ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 200 OK")
				+ "\r\nContent-Length: " + (body == null ? 0 : body.length)
				+ "\r\n\r\n").getBytes("UTF-8"));
		if (body != null) {
			out.write(body);
		}
		out.flush();
	}
}
