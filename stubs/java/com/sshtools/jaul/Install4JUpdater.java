/* Stand-in for the update library's Install4JUpdater, written from its callers. */
package com.sshtools.jaul;

import com.install4j.api.launcher.ApplicationLauncher;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Runs install4j launcher calls against an installation.
 */
public final class Install4JUpdater {

	/**
	 * A task that may fail with an {@link IOException}.
	 */
	public interface IOTask {
		/**
		 * @throws IOException on error
		 */
		void run() throws IOException;
	}

	private Install4JUpdater() {
	}

	/**
	 * Get the runtime folder of an installation, the folder that holds its
	 * launchers.
	 * 
	 * @param appDir installation folder
	 * @return runtime folder
	 */
	public static Path bestRuntimePath(Path appDir) {
		return appDir;
	}

	/**
	 * Run a task with a runtime folder made known to {@link ApplicationLauncher},
	 * then restore what was there.
	 * 
	 * @param task task
	 * @param runtimeDir runtime folder
	 * @throws IOException on error
	 */
	public static void runWithRuntimeDir(IOTask task, Path runtimeDir) throws IOException {
		var was = System.setProperty(ApplicationLauncher.RUNTIME_DIR, runtimeDir.toString());
		try {
			task.run();
		} finally {
			if (was == null) {
				System.clearProperty(ApplicationLauncher.RUNTIME_DIR);
			} else {
				System.setProperty(ApplicationLauncher.RUNTIME_DIR, was);
			}
		}
	}
}
