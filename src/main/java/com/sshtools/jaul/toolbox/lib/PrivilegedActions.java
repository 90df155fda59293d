package com.sshtools.jaul.toolbox.lib;

import com.sshtools.jaul.AppRegistry;
import com.sshtools.jaul.AppRegistry.App;
import com.sshtools.jaul.AppRegistry.Scope;
import com.sshtools.jaul.Phase;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Actions that {@link Apps} passes to {@link ToolboxAppContext#privilegedCall(Callable)}.
 */
public final class PrivilegedActions {

	private PrivilegedActions() {
	}

	/**
	 * Run a command and wait for it to exit successfully.
	 * 
	 * @param args command and its arguments
	 */
	public record RunCmd(List<String> args) implements Callable<Void> {
		@Override
		public Void call() throws IOException, InterruptedException {
			// inheritIO sends the child's output to this process's streams, so no pipe can fill up
			// and block waitFor.
			var p = new ProcessBuilder(args).inheritIO().start();
			// Any non-zero exit becomes an IOException carrying the code.
			if (p.waitFor() != 0) {
				throw new IOException("Command exited with error code " + p.exitValue());
			}
			return null;
		}
	}

	/**
	 * Set the update phase of a system app.
	 * 
	 * @param id app ID
	 * @param phase phase
	 */
	public record SetPhase(String id, Phase phase) implements Callable<Void> {
		/**
		 * As records, these actions are equal when their fields are, which AppsTest relies on when
		 * it matches the privileged calls made.
		 */
		@Override
		public Void call() {
			systemApp(id).setPhase(phase);
			return null;
		}
	}

	/**
	 * Set whether a system app updates automatically.
	 * 
	 * @param id app ID
	 * @param automaticUpdates automatic updates
	 */
	public record SetAutomaticUpdates(String id, boolean automaticUpdates) implements Callable<Void> {
		@Override
		public Void call() {
			systemApp(id).setAutomaticUpdates(automaticUpdates);
			return null;
		}
	}

	/**
	 * Get the system apps.
	 */
	public record GetApps() implements Callable<App[]> {
		@Override
		public App[] call() {
			return AppRegistry.get().getApps(Optional.of(Scope.SYSTEM)).toArray(new App[0]);
		}
	}

	/**
	 * Reads the system registry afresh on every call and throws IllegalArgumentException when no
	 * system app has the ID, so a user app's ID fails here.
	 */
	private static App systemApp(String id) {
		return AppRegistry.get().getApps(Optional.of(Scope.SYSTEM)).stream().filter(a -> a.getId().equals(id))
				.findFirst().orElseThrow(() -> new IllegalArgumentException("No system app " + id));
	}
}
