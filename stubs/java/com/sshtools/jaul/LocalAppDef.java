/* Stand-in for the update library's LocalAppDef, written from its callers. */
package com.sshtools.jaul;

import com.sshtools.jaul.AppRegistry.App;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * An installed app.
 */
public final class LocalAppDef implements AppDef {

	private final App app;

	/**
	 * @param app registered app
	 */
	public LocalAppDef(App app) {
		this.app = app;
	}

	@Override
	public String getId() {
		return app.getId();
	}

	@Override
	public String getName() {
		return app.getName();
	}

	/** @return installed version */
	public String getVersion() {
		return app.getVersion();
	}

	/** @return registered app */
	public App getRegistryDef() {
		return app;
	}

	/**
	 * Get the URL of the app's update descriptor for its phase.
	 * 
	 * @return URL
	 * @throws MalformedURLException if the app has no valid URL
	 */
	public URL getDescriptor() throws MalformedURLException {
		return URI.create(app.getUpdatesUrl().orElseThrow(() -> new MalformedURLException("No updates URL."))
				.replace("${phase}", app.getPhase().name().toLowerCase())).toURL();
	}

	/** @return uninstaller, if there is one */
	public Optional<Path> getUninstall() {
		return existing("uninstall");
	}

	/** @return updater, if there is one */
	public Optional<Path> getUpdater() {
		return existing("updater");
	}

	private Optional<Path> existing(String name) {
		return Optional.of(app.getDir().resolve(name)).filter(Files::exists);
	}

	@Override
	public String toString() {
		return getId() + " " + getVersion() + " (" + app.getScope() + ")";
	}
}
