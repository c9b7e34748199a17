/*
 * Extracts the native libraries built for the device's ABI from an APK, read as a zip, into a
 * plain folder.
 */
package com.telnenor.mobile.plugin.framework;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FrameworkLoader {

	// copies the plugin's lib/<Build.CPU_ABI>/*.so into libDir
	public static void UnZipAndCopySo(String apkPath, String libDir)
			throws Exception {
		String prefix = "lib/" + Build.CPU_ABI + "/";
		File dir = new File(libDir);
		dir.mkdirs();
		ZipFile zip = new ZipFile(apkPath);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				if (!name.startsWith(prefix) || !name.endsWith(".so")) {
					continue;
				}
				// Folders are dropped from the entry name, so lib/x86/sub/liba.so lands as
				// libDir/liba.so, and a later entry with the same file name overwrites an earlier
				// one.
				File so = new File(dir, name.substring(name.lastIndexOf('/') + 1));
				Log.i("FrameworkPlugin", "copy so = " + so);
				InputStream inStream = zip.getInputStream(entry);
				// An existing file of that name is truncated and replaced.
				FileOutputStream fs = new FileOutputStream(so);
				byte[] buffer = new byte[1024];
				int byteread = 0;
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
			}
		} finally {
			zip.close();
		}
	}
}
