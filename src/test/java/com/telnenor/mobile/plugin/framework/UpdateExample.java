package com.telnenor.mobile.plugin.framework;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The host app's part: runs an update of the plugins installed under -Droot=DIR.
// See the README for how to start it against stubs/DeployServer.java.
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

	@Test
	public void update() throws Exception {
		File root = new File(System.getProperty("root", "example-root"));
		new File(root, "mmplugins/plugins").mkdirs();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sdkVersion", "1.0");
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		new UpdateService(params).update(root);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t)) {
				t.join(60000);
			}
		}
		System.out.println("plugins: "
				+ Arrays.toString(new File(root, "mmplugins/plugins").list()));
		System.out.println("alimamalibs: "
				+ Arrays.toString(new File(root, "alimamalibs").list()));
	}
}
