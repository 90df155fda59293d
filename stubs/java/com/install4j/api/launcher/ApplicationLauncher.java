/* Plain stand-in for the install4j runtime's ApplicationLauncher. */
package com.install4j.api.launcher;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Launches an executable of the installation whose runtime folder is set in
 * the system property {@link #RUNTIME_DIR}.
 */
public final class ApplicationLauncher {

	/**
	 * System property that holds the installation's runtime folder.
	 */
	public static final String RUNTIME_DIR = "install4j.runtimeDir";

	/**
	 * Told when a launched executable exits.
	 */
	public interface Callback {
		/**
		 * @param exitValue exit value
		 */
		void exited(int exitValue);

		/**
		 * Called before this process is asked to shut down.
		 */
		void prepareShutdown();
	}

	private ApplicationLauncher() {
	}

	/**
	 * Launch an executable of the installation.
	 * 
	 * @param launcherId name of the executable
	 * @param args arguments
	 * @param wait wait for it to exit
	 * @param callback told of the exit value
	 * @throws IOException if it cannot be started
	 */
	public static void launchApplication(String launcherId, String[] args, boolean wait, Callback callback)
			throws IOException {
		var dir = System.getProperty(RUNTIME_DIR);
		if (dir == null) {
			throw new IOException("No installation runtime folder is known.");
		}
		// Runs a file named launcherId here; install4j instead starts the installer application
		// with that ID.
		var cmd = new ArrayList<String>(Arrays.asList(Path.of(dir, launcherId).toString()));
		cmd.addAll(Arrays.asList(args));
		var p = new ProcessBuilder(cmd).directory(Path.of(dir).toFile()).inheritIO().start();
		if (!wait) {
			p.onExit().thenAccept(e -> callback.exited(e.exitValue()));
			return;
		}
		try {
			callback.exited(p.waitFor());
		} catch (InterruptedException ie) {
			throw new InterruptedIOException("Interrupted waiting for " + launcherId);
		}
	}
}
