/*
 * Checks a remote server for plugin updates on a background thread and installs the downloaded
 * packages into a plugins folder under a mmplugins base directory. update starts a thread that
 * runs _update, which builds a request URL from the constructor's parameter map, fetches the JSON
 * reply and parses it into UpdateResponse and UpdatePlugin objects. _update then copies the
 * installed plugins into a snapshot folder, downloads each listed plugin into a tmp folder and
 * checks its MD5. Only when every check passes does it replace the matching installed plugins and
 * unpack their native libraries. Failures are sent to a stats endpoint through reportError.
 */
package com.telnenor.mobile.plugin.framework;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateService {

	public static final String HOST = "http://deploy.example/sdkdeploy";

	 /**
	  * Error reports put the URI-encoded message after the msg= parameter of this address.
	  */
	 public static final String MMSTATE_HOST =
	 "http://stats.example/wapebs.4.4?msg=";

	/**
	 * Read only by _update on the worker thread; a null or empty map ends the run before any file
	 * or network work.
	 */
	private Map<String, Object> updateParams = null;

	public UpdateService(Map<String, Object> updateParams) {
		this.updateParams = updateParams;
	}

	/**
	 * Returns at once. An exception in the worker is swallowed, so callers learn of failures only
	 * through the reports that _update sends itself.
	 */
	public void update(final File rootDir) throws Exception {
		new Thread(new Runnable() {
			public void run() {
				try {
					UpdateService.this._update(rootDir);
				} catch (Exception e) {
				}
			}
		}).start();
	}

	private void _update(File rootDir) throws Exception {
		File tmpDir = null;
		try {

			File baseDir = new File(rootDir, "mmplugins");
			File pluginsDir = new File(baseDir, "plugins");

			// Checked before any folder is created or any request is made, so an empty map leaves
			// the disk untouched.
			if (updateParams == null || updateParams.size() <= 0)
				return;
			String updateUrl = Utils.buildParams(updateParams);
			Log.i("FrameworkPlugin", "updateUrl = " + updateUrl);
			String s = httpGetString(updateUrl);
			UpdateResponse response = new UpdateResponse(s);
			// back up the installed plugins so they can be restored
			File snapshotDir = new File(baseDir, "snapshot");
			snapshotDir.mkdir();
			for (File f : snapshotDir.listFiles()) {
				f.delete();
			}
			// Kept so the install step can find old plugins by name; the same array is searched
			// again after the downloads.
			File[] papks = pluginsDir.listFiles();
			for (File f : papks) {
				int byteread = 0;
				InputStream inStream = new FileInputStream(f);
				FileOutputStream fs = new FileOutputStream(new File(
						snapshotDir, f.getName()));
				byte[] buffer = new byte[1024];
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
			}
			// Emptied because the install step moves every file it finds in tmp, so leftovers from
			// an earlier run would otherwise be installed.
			tmpDir = new File(baseDir, "tmp");
			tmpDir.mkdir();
			for (File f : tmpDir.listFiles()) {
				f.delete();
			}
			boolean updateSuccess = true;
			if (response.getPlugins() != null
					&& response.getPlugins().size() > 0) {
				for (int j = 0; j < response.getPlugins().size(); j++) {
					UpdatePlugin plugin = response.getPlugins().get(j);
					String url = plugin.getUrl();
					String pname = null;
					Log.i("FrameworkPlugin", "begin download plugin url = "
							+ url);
					byte[] bytes = httpGet(url);
					// An empty body ends the whole run without installing anything. Files already
					// written to tmp stay until the next run clears them.
					if (bytes.length <= 0) {
						return;
					}
					// getName drops any folder part of the server's name, so "a/b/x.apk" is
					// written as tmp/x.apk.
					pname = new File(plugin.getName()).getName();
					File f = new File(tmpDir, pname);
					FileOutputStream fos = new FileOutputStream(f);
					try {
						fos.write(bytes);
					} finally {
						fos.close();
					}
					// A mismatch gets one fresh download and recheck. A second mismatch deletes
					// the file, marks the update failed, reports it and stops the loop, so no
					// plugin is installed.
					if (!Utils.checkPluginMD5(plugin.getMd5(), f)) {
						Log.i("FrameworkPlugin", "check md5 false");
						url = plugin.getUrl();
						bytes = httpGet(url);
						pname = new File(plugin.getName()).getName();
						f = new File(tmpDir, pname);
						fos = new FileOutputStream(f);
						try {
							fos.write(bytes);
						} finally {
							fos.close();
						}
						if (!Utils.checkPluginMD5(plugin.getMd5(), f)) {
							Log.i("FrameworkPlugin", "check md5 false twice");
							f.delete();
							updateSuccess = false;
							reportError("check md5 failed pluginName = "
									+ plugin.getName());
							break;
						} else {
							Log.i("FrameworkPlugin",
									"check md5 succeed on twice");
						}

					} else {
						Log.i("FrameworkPlugin", "check md5 succeed");
					}
				}
			}
			// Listed only after all downloads finish, so it holds exactly the files that passed
			// their checks.
			File[] tmpFiles = tmpDir.listFiles();
			if (updateSuccess) {
				boolean deleteSuccess = true;
				for (File tmp : tmpFiles) {
					for (File f : papks) {
						// An installed plugin counts as the old copy when the first element of
						// getPluginDesc matches for both file names. Its deletion is tried twice
						// before it counts as failed.
						if (Utils.getPluginDesc(tmp.getName())[0]
								.equals(Utils.getPluginDesc(f.getName())[0])) {

							if (!f.delete()) {
								if (!f.delete()) {
									deleteSuccess = false;
								}
							}
						}
					}
					if (deleteSuccess) {

						File destFile = new File(pluginsDir, tmp.getName());
						// A failed move is reported and installation stops, leaving any remaining
						// tmp files in place.
						if (!tmp.renameTo(destFile)) {
							reportError("renameto operation failed filename = "
									+ tmp.getName());
							break;
						}
						// Once the package sits in plugins, its native libraries are unpacked into
						// a folder under rootDir.
						FrameworkLoader.UnZipAndCopySo(
								destFile.getAbsolutePath(),
								rootDir.getAbsolutePath() + "/alimamalibs");
					} else {
						// Rollback copies every snapshot file back into plugins, overwriting files
						// with the same names.
						for (File f : snapshotDir.listFiles()) {
							int byteread = 0;
							InputStream inStream = new FileInputStream(f);
							FileOutputStream fs = new FileOutputStream(
									new File(pluginsDir, f.getName()));
							byte[] buffer = new byte[1024];
							while ((byteread = inStream.read(buffer)) != -1) {
								fs.write(buffer, 0, byteread);
							}
							inStream.close();
							fs.close();
						}
						reportError("delete old plugin error roll back");
					}
					Log.i("FrameworkPlugin", "update plugin succeed");
				}
			} else {
				// A failed MD5 check leaves the installed plugins alone and only clears the
				// downloads.
				reportError("update plugin failed");
				for (File f : tmpFiles) {
					f.delete();
				}
			}
		} catch (Exception e) {
			// Any exception empties tmp and reports the stack frames joined by spaces.
			if (tmpDir != null) {
				File[] tmpFiles = tmpDir.listFiles();
				for (File f : tmpFiles) {
					f.delete();
				}
			}
			Log.w("E", "update plugin error" + e);
			e.printStackTrace();

			StackTraceElement[] sts = e.getStackTrace();
			StringBuffer s = new StringBuffer();
			for (StackTraceElement st : sts) {
				s.append(st.toString() + " ");
			}
			Log.w("E", "error stack = " + s.toString());
			reportError(s.toString());
		}
	}

	/**
	 * Reporting never throws: the encoded message is sent with a GET and any error is only
	 * printed.
	 */
	private void reportError(String msg) {
		String url = MMSTATE_HOST + Uri.encode(msg);
		try {
			httpGetNoResponse(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the reply as UTF-8. A null result from httpGet makes the String constructor throw,
	 * which _update catches.
	 */
	private String httpGetString(String requestUrl) throws Exception {
		byte[] bytes = httpGet(requestUrl);
		return new String(bytes, "utf-8");
	}

	/**
	 * Reading the response code is what sends the request; the body is ignored. Reads time out
	 * after 5 seconds.
	 */
	private void httpGetNoResponse(String requestUrl) throws Exception {
		HttpURLConnection connection = null;
		try {
			URL url = null;
			try {
				url = new URL(requestUrl);
			} catch (Exception e2) {
				Log.e("E", "", e2);
				return;
			}
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setReadTimeout(5000);
			connection.getResponseCode();
		} catch (Exception e) {
			Log.e("E", "", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Returns null for a malformed URL or any connection failure, because b stays null. A read
	 * error midway returns the bytes gathered so far.
	 */
	private byte[] httpGet(String requestUrl) throws Exception {

		HttpURLConnection connection = null;
		byte[] b = null;
		try {
			URL url = null;
			try {
				url = new URL(requestUrl);
			} catch (Exception e2) {
				Log.e("E", "", e2);
				return null;
			}
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setReadTimeout(5000);

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			try {
				byte[] buf = new byte[10240];
				int len = -1;

				while ((len = in.read(buf)) != -1) {
					arrayOutputStream.write(buf, 0, len);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			b = arrayOutputStream.toByteArray();
		} catch (Exception e) {
			Log.e("E", "", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return b;
	}

	public static class UpdatePlugin {

		private String url;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		private String md5;

		public String getMd5() {
			return md5;
		}

		public void setMd5(String md5) {
			this.md5 = md5;
		}

		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

	}

	public static class UpdateResponse {
		/**
		 * Null until parseJson runs on a non-empty string without throwing.
		 */
		private List<UpdatePlugin> plugins;
		private String reqUrl;

		public UpdateResponse(String json) {
			parseJson(json);
		}

		public UpdateResponse() {
		}

		public List<UpdatePlugin> getPlugins() {
			return plugins;
		}

		public void setPlugins(List<UpdatePlugin> plugins) {
			this.plugins = plugins;
		}

		public String getReqUrl() {
			return reqUrl;
		}

		public void setReqUrl(String reqUrl) {
			this.reqUrl = reqUrl;
		}

		/**
		 * optString turns a missing field into an empty string. plugins is assigned only after the
		 * loop ends, so a parse error midway never stores a partial list; it leaves plugins as it
		 * was.
		 */
		public void parseJson(String json) {
			try {
				if (!TextUtils.isEmpty(json)) {
					List<UpdatePlugin> list = new ArrayList<UpdatePlugin>();
					JSONObject jo = new JSONObject(json);
					setReqUrl(jo.optString("reqUrl"));
					JSONArray ja = jo.optJSONArray("plugins");
					if (ja != null && ja.length() > 0) {
						for (int i = 0; i < ja.length(); i++) {
							UpdatePlugin plugin = new UpdatePlugin();
							plugin.setMd5(ja.getJSONObject(i).optString("md5"));
							plugin.setUrl(ja.getJSONObject(i).optString("url"));
							plugin.setName(ja.getJSONObject(i).optString("name"));
							list.add(plugin);
						}
					}
					plugins = list;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
