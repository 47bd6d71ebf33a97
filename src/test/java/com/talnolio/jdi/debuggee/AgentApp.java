package com.talnolio.jdi.debuggee;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes named in its arguments (made by AgentDebuggees): "c:N" with the application
 * class loader, "o:N" with a loader of its own, "r:N" calls N.run(); "loop:N" then calls N.value()
 * every 100 ms into seen; "t:N" starts and joins N threads in turn; done() is called at the end.
 */
public class AgentApp {

	static int seen;

	public static void main(String[] args) throws Exception {
		ClassLoader other = new URLClassLoader(new URL[] { new File(System.getProperty("java.class.path").split(File.pathSeparator)[1]).toURI().toURL() }, null);
		for (String a : args) {
			String name = a.substring(a.indexOf(':') + 1);
			if (a.startsWith("c:")) Class.forName(name);
			if (a.startsWith("o:")) Class.forName(name, true, other);
			if (a.startsWith("r:")) Class.forName(name).getMethod("run").invoke(null);
			for (int i = 0; a.startsWith("t:") && i < Integer.parseInt(name); i++) {
				Thread t = new Thread(() -> { });
				t.start();
				t.join();
			}
			for (int i = 0; a.startsWith("loop:") && i < 300; i++) {
				seen = (Integer) Class.forName(name).getMethod("value").invoke(null);
				Thread.sleep(100);
			}
		}
		done();
	}

	static void done() {
	}
}
