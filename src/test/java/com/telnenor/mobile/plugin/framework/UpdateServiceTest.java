/*
 * Runs UpdateService against a local HTTP server that the JVM reaches as its HTTP proxy, starting
 * from an installed ad_1.apk. The tests check what lands in the plugin, snapshot, tmp and library
 * folders and which requests were made. setUp starts the server and seeds the folder, and offer
 * publishes an update list and starts an update. The tests then poll with waitFor instead of
 * asserting as soon as offer returns.
 */
package com.telnenor.mobile.plugin.framework;

import static org.junit.Assert.*;

import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

	/**
	 * Serves both as the download url in the offered list and as the key the server answers it
	 * under.
	 */
	private static final String AD_URL = "http://deploy.example/ad_2.apk";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the deploy and stats hosts: answer each URL (its query left out) from
	// pages, and keep the request lines
	private final Map<String, byte[]> pages = new HashMap<String, byte[]>();
	/**
	 * Written by the server thread and read by the test thread, hence a copy-on-write list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private File plugins;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port, which is handed to the client below through the proxy
		// properties.
		ServerSocket server = new ServerSocket(0);
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket s = server.accept()) {
					String line = new BufferedReader(new InputStreamReader(
							s.getInputStream())).readLine();
					requests.add(line);
					byte[] body = pages.get(line.split("[ ?]")[1]);
					// No Content-Length is sent; the body ends when the try block closes the
					// socket.
					s.getOutputStream().write(("HTTP/1.0 "
							+ (body == null ? "404 Not Found" : "200 OK")
							+ "\r\n\r\n").getBytes());
					s.getOutputStream().write(body == null ? new byte[0] : body);
				} catch (Exception e) {
				}
			}
		});
		// Daemon, so the endless accept loop does not keep the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getLocalPort());
		plugins = folder.newFolder("mmplugins", "plugins");
		new File(plugins, "ad_1.apk").createNewFile();
	}

	private void offer(String name, byte[] apk, String md5) throws Exception {
		pages.put(UpdateService.HOST, ("{\"plugins\":[{\"name\":\"" + name + "\",\"url\":\""
				+ AD_URL + "\",\"md5\":\"" + md5 + "\"}]}").getBytes());
		pages.put(AD_URL, apk);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sdk", "1.0");
		new UpdateService(params).update(folder.getRoot());
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls up to 100 times at 100 ms, about ten seconds, then asserts the condition once
		// more.
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue("update did not finish in time", done.call());
	}

	@Test
	public void updateInstallsPluginAndItsLibraries() throws Exception {
		ByteArrayOutputStream apk = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(apk);
		// Two empty entries: only the one under the device's ABI folder should reach the library
		// folder.
		zip.putNextEntry(new ZipEntry("lib/other/libother.so"));
		zip.putNextEntry(new ZipEntry("lib/" + Build.CPU_ABI + "/libad.so"));
		zip.close();
		StringBuffer md5 = new StringBuffer();
		for (byte b : MessageDigest.getInstance("MD5").digest(apk.toByteArray())) {
			// Uppercase hex, so the check has to ignore case to accept it.
			md5.append(String.format("%02X", b));
		}
		// a name with a folder is saved under its file name, inside tmp
		offer("v2/ad_2.apk", apk.toByteArray(), md5.toString());
		File libs = new File(folder.getRoot(), "alimamalibs");
		waitFor(() -> new File(libs, "libad.so").exists());
		assertArrayEquals(new String[] { "ad_2.apk" }, plugins.list());
		// The replaced ad_1.apk is expected to be kept in snapshot, beside plugins.
		assertTrue(new File(plugins, "../snapshot/ad_1.apk").exists());
		assertArrayEquals(new String[] { "libad.so" }, libs.list());
		assertEquals("GET " + UpdateService.HOST + "?sdk=1.0 HTTP/1.1",
				requests.get(0));
	}

	@Test
	public void corruptPluginIsRefusedAndReported() throws Exception {
		// The one-byte body does not match the offered md5, so the download is expected to fail
		// its check.
		offer("ad_2.apk", new byte[] { 1 }, "00000000000000000000000000000000");
		File tmp = new File(plugins, "../tmp");
		// Five requests are expected: the list, two downloads of AD_URL, an md5 failure report and
		// a final failure report; tmp must be left empty.
		waitFor(() -> requests.size() == 5 && tmp.list().length == 0);
		assertTrue(requests.get(1).contains(AD_URL));
		assertTrue(requests.get(2).contains(AD_URL));
		assertEquals("GET " + UpdateService.MMSTATE_HOST
				+ "check%20md5%20failed%20pluginName%20%3D%20ad_2.apk HTTP/1.1",
				requests.get(3));
		// The trailing space puts the message at the end of the URL, just before the HTTP version.
		assertTrue(requests.get(4).contains("msg=update%20plugin%20failed "));
		assertArrayEquals(new String[] { "ad_1.apk" }, plugins.list());
	}

	@Test
	public void updateResponseReadsPluginsAndRefusesBadAnswers() {
		UpdateService.UpdateResponse response = new UpdateService.UpdateResponse(
				"{\"reqUrl\":\"r\",\"plugins\":[{\"name\":\"a_1.apk\",\"url\":\"u1\","
						+ "\"md5\":\"m1\"},{\"name\":\"b_2.apk\",\"url\":\"u2\",\"md5\":\"m2\"}]}");
		assertEquals("r", response.getReqUrl());
		assertEquals(2, response.getPlugins().size());
		UpdateService.UpdatePlugin b = response.getPlugins().get(1);
		assertEquals("b_2.apk u2 m2", b.getName() + " " + b.getUrl() + " " + b.getMd5());
		// Empty or cut-off JSON gives null plugins instead of throwing.
		assertNull(new UpdateService.UpdateResponse("").getPlugins());
		assertNull(new UpdateService.UpdateResponse("{\"plugins\":[").getPlugins());
	}

	@Test
	public void utilsRules() throws Exception {
		assertArrayEquals(new String[] { "ad", "2" }, Utils.getPluginDesc("ad_2.apk"));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("q", "a b&c");
		assertEquals(UpdateService.HOST + "?q=a+b%26c", Utils.buildParams(params));
	}
}
