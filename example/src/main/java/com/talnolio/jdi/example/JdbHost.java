package com.talnolio.jdi.example;

import com.sun.jdi.Bootstrap;
import com.sun.tools.example.debug.tty.TTY;
import com.talnolio.jdi.JRVirtualMachineManager;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.log.FileLoggerFactory;
import com.talnolio.jdi.util.log.LoggerFactory;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The host's part, with the JDK's jdb as the host: installs a Configuration that logs to the file
 * named by -Djdi.example.log (if given), forces wrapping, makes the wrapped manager the JDK's
 * manager, and starts jdb with the given arguments. Needs
 * --add-opens jdk.jdi/com.sun.tools.jdi=ALL-UNNAMED and
 * --add-exports jdk.jdi/com.sun.tools.example.debug.tty=ALL-UNNAMED.
 */
public class JdbHost {

	public static void main(String[] args) throws Exception {
		String logFile = System.getProperty("jdi.example.log");
		if (logFile != null) {
			final LoggerFactory loggerFactory = new FileLoggerFactory(new File(logFile));
			Configuration.setInstance(new Configuration() {
				@Override
				public LoggerFactory getLoggerFactory() {
					return loggerFactory;
				}
			});
		}
		System.setProperty(JRVirtualMachineManager.FORCE_WRAP_KEY, "true");
		// every JDK connector asks Bootstrap.virtualMachineManager(), which returns this field
		Field vmm = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl").getDeclaredField("vmm");
		vmm.setAccessible(true);
		vmm.set(null, JRWrapper.wrapVirtualMachineManager(Bootstrap.virtualMachineManager()));
		TTY.main(args);
	}

}
