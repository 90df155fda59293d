/* Stand-in for the update library's registry of installed apps, written from its callers. */
package com.sshtools.jaul;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

/**
 * Registry of installed apps, a folder of properties files, one an app, for
 * each {@link Scope}.
 */
public final class AppRegistry {

	/**
	 * Where an app is registered.
	 */
	public enum Scope {
		USER, SYSTEM
	}

	/**
	 * A registered app.
	 */
	public static final class App {
		private final Path file;
		private final Scope scope;
		private final Properties props = new Properties();

		App(Path file, Scope scope) throws IOException {
			this.file = file;
			this.scope = scope;
			try (var in = Files.newInputStream(file)) {
				props.load(in);
			}
		}

		/** @return ID */
		public String getId() {
			return props.getProperty("id");
		}

		/** @return name */
		public String getName() {
			return props.getProperty("name");
		}

		/** @return installed version */
		public String getVersion() {
			return props.getProperty("version");
		}

		/** @return scope */
		public Scope getScope() {
			return scope;
		}

		/** @return installation folder */
		public Path getDir() {
			return Path.of(props.getProperty("dir"));
		}

		/** @return ID of the launcher that updates the app */
		public String getLauncherId() {
			return props.getProperty("launcherId");
		}

		/** @return URL of the update descriptor, which may hold <code>${phase}</code> */
		public Optional<String> getUpdatesUrl() {
			return Optional.ofNullable(props.getProperty("updatesUrl"));
		}

		/** @return update phase */
		public Phase getPhase() {
			return Phase.valueOf(props.getProperty("phase", Phase.STABLE.name()));
		}

		/** @return whether the app updates automatically */
		public boolean isAutomaticUpdates() {
			return Boolean.parseBoolean(props.getProperty("automaticUpdates"));
		}

		/**
		 * Set the update phase and save it.
		 * 
		 * @param phase phase
		 */
		public void setPhase(Phase phase) {
			save("phase", phase.name());
		}

		/**
		 * Set whether the app updates automatically and save it.
		 * 
		 * @param automaticUpdates automatic updates
		 */
		public void setAutomaticUpdates(boolean automaticUpdates) {
			save("automaticUpdates", String.valueOf(automaticUpdates));
		}

		private void save(String key, String value) {
			props.setProperty(key, value);
			try (var out = Files.newOutputStream(file)) {
				props.store(out, null);
			} catch (IOException ioe) {
				throw new UncheckedIOException(ioe);
			}
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof App other && Objects.equals(getId(), other.getId()) && scope == other.scope;
		}

		@Override
		public int hashCode() {
			return Objects.hash(getId(), scope);
		}
	}

	private static final AppRegistry INSTANCE = new AppRegistry();

	/**
	 * Get the registry.
	 * 
	 * @return registry
	 */
	public static AppRegistry get() {
		return INSTANCE;
	}

	/**
	 * Read the registered apps afresh.
	 * 
	 * @param scope scope, or all scopes if empty
	 * @return apps
	 */
	public List<App> getApps(Optional<Scope> scope) {
		var l = new ArrayList<App>();
		for (var s : scope.map(List::of).orElse(List.of(Scope.values()))) {
			var root = s == Scope.USER ? Path.of(System.getProperty("user.home"), ".jaul", "apps")
					: Path.of("/etc/jaul/apps");
			if (Files.isDirectory(root)) {
				try (var files = Files.list(root)) {
					for (var f : files.filter(f -> f.toString().endsWith(".properties")).toList()) {
						l.add(new App(f, s));
					}
				} catch (IOException ioe) {
					throw new UncheckedIOException(ioe);
				}
			}
		}
		return l;
	}
}
