/*
 * Helpers for plugin updates: building the update query URL, checking a file against an expected
 * MD5, and splitting a plugin file name.
 */
package com.telnenor.mobile.plugin.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;

public class Utils {

	public static String buildParams(Map<String, Object> params)
			throws Exception {
		StringBuffer s = new StringBuffer(UpdateService.HOST + "?");
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// The buffer ends with ? only before the first pair, so & goes before every pair but
			// the first; an empty map yields HOST followed by ?.
			if (s.charAt(s.length() - 1) != '?') {
				s.append("&");
			}
			// Only values are URL-encoded and keys go in as given: q=a b&c gives q=a+b%26c.
			s.append(entry.getKey() + "="
					+ URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		return s.toString();
	}

	public static boolean checkPluginMD5(String md5, File file)
			throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream inStream = new FileInputStream(file);
		byte[] buffer = new byte[1024];
		int byteread = 0;
		while ((byteread = inStream.read(buffer)) != -1) {
			digest.update(buffer, 0, byteread);
		}
		inStream.close();
		StringBuffer hex = new StringBuffer();
		for (byte b : digest.digest()) {
			hex.append(String.format("%02x", b));
		}
		// The hex is built lowercase but compared ignoring case, so an uppercase expected digest
		// also matches.
		return hex.toString().equalsIgnoreCase(md5);
	}

	// a plugin file is named name_version.apk: returns [name, version]
	public static String[] getPluginDesc(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// Splits on every underscore, so x_y_3.apk gives three parts; a name without a dot is
		// split whole.
		return (dot < 0 ? fileName : fileName.substring(0, dot)).split("_");
	}
}
