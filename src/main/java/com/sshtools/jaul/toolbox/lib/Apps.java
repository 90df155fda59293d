package com.sshtools.jaul.toolbox.lib;

import com.install4j.api.Util;
import com.install4j.api.launcher.ApplicationLauncher;
import com.sshtools.jaul.AppDef;
import com.sshtools.jaul.AppRegistry;
import com.sshtools.jaul.AppRegistry.App;
import com.sshtools.jaul.AppRegistry.Scope;
import com.sshtools.jaul.ArtifactVersion;
import com.sshtools.jaul.Install4JUpdater;
import com.sshtools.jaul.LocalAppDef;
import com.sshtools.jaul.Phase;
import com.sshtools.jaul.UpdateDescriptor;
import com.sshtools.jaul.UpdateDescriptor.Media;
import com.sshtools.jaul.UpdateDescriptor.MediaArch;
import com.sshtools.jaul.UpdateDescriptor.MediaKey;
import com.sshtools.jaul.toolbox.common.State;
import com.sshtools.jaul.toolbox.lib.ToolboxAppContext.Mode;
import com.sshtools.sequins.Progress;
import com.sshtools.sequins.Progress.Level;
import com.sshtools.sequins.ProgressingInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apps management.
 */
public final class Apps {

	/**
	 * Fluent builder to create {@link Apps} instances.
	 */
	public final static class Builder {

		private boolean preferStandaloneForSelf = true;
		private ToolboxAppContext context;
		private Optional<String> catalogueUri = Optional.empty();
		private Optional<Catalogue> catalogue = Optional.empty();
		private boolean verbose;
		private boolean launch = true;
		private Optional<Path> downloadsDir = Optional.empty();
		private boolean suppressUnattendedReboots = true;
		private Mode mode = Mode.AUTO;
		/**
		 * Read once per Builder from the system property, so -Djaul.useUpdaterForUpdates=true
		 * changes the default unless overridden.
		 */
		private boolean useUpdaterForUpdates = Boolean.getBoolean("jaul.useUpdaterForUpdates");
		
		public Builder(ToolboxAppContext context) {
			this.context = context;
		}

		/**
		 * Build the configured {@link Apps} instance.
		 * 
		 * @return instance
		 */
		public Apps build() {
			return new Apps(this);
		}

		/**
		 * Specify the {@link Catalogue} to use. Cannot be specified if you
		 * specify a catalogue URL.
		 * 
		 * @param catalogue catalogue
		 * @return builder for chaining
		 */
		public Builder withCatalogue(Catalogue catalogue) {
			this.catalogue = Optional.of(catalogue);
			return this;
		}

		/**
		 * Specify a different catalogue URL to use. Cannot be specified if you
		 * specify a catalogue.
		 * 
		 * @param catalogue catalogue URL
		 * @return builder for chaining
		 */
		public Builder withCatalogue(Optional<String> catalogue) {
			this.catalogueUri = catalogue;
			return this;
		}

		/**
		 * Specify a different catalogue URL to use. Cannot be specified if you
		 * specify a catalogue.
		 * 
		 * @param catalogue catalogue URL
		 * @return builder for chaining
		 */
		public Builder withCatalogue(String catalogue) {
			return withCatalogue(Optional.of(catalogue));
		}

		/**
		 * Specify where downloaded files are placed. Defaults to
		 * <code>$HOME/Downloads</code>.
		 * 
		 * @param downloadsDir downloads directory
		 * @return builder for chaining
		 */
		public Builder withDownloadsDir(Optional<Path> downloadsDir) {
			this.downloadsDir = downloadsDir;
			return this;
		}

		/**
		 * Specify where downloaded files are placed. Defaults to
		 * <code>$HOME/Downloads</code>.
		 * 
		 * @param downloadsDir downloads directory
		 * @return builder for chaining
		 */
		public Builder withDownloadsDir(Path downloadsDir) {
			return withDownloadsDir(Optional.of(downloadsDir));
		}

		/**
		 * Specify the {@link Mode} to run the installer in. The default is
		 * {@link Mode#AUTO}.
		 * 
		 * @param mode mode
		 * @return builder for chaining
		 */
		public Builder withMode(Mode mode) {
			this.mode = mode;
			return this;
		}

		/**
		 * Specify that we should not prefer launching the updater to update
		 * ourself.
		 * 
		 * @return builder for chaining
		 */
		public Builder withoutPreferStandaloneForSelf() {
			return withPreferStandaloneForSelf(false);
		}

		/**
		 * Specify that we should prefer launching the updater to update
		 * ourself. The default is <code>true</code>.
		 * 
		 * @param preferStandaloneForSelf preferStandaloneForSelf
		 * @return builder for chaining
		 */
		public Builder withPreferStandaloneForSelf(boolean preferStandaloneForSelf) {
			this.preferStandaloneForSelf = preferStandaloneForSelf;
			return this;
		}

		/**
		 * Specify that we should use the updater when updating <b>any</b> app,
		 * including external apps. By default, updaters are used only to update
		 * ourself when {@link #withPreferStandaloneForSelf(boolean)} is true
		 * (the default).
		 * 
		 * @param useUpdaterForUpdates useUpdaterForUpdates
		 * @return builder for chaining
		 */
		public Builder withUseUpdaterForUpdates(boolean useUpdaterForUpdates) {
			this.useUpdaterForUpdates = useUpdaterForUpdates;
			return this;
		}

		/**
		 * Set to verbose so that additional logging is enabled for the
		 * installer.
		 * 
		 * @return builder for chaining
		 */
		public Builder withVerbose() {
			return withVerbose(true);
		}

		/**
		 * Control whether verbose so that additional logging is enabled for the
		 * installer.
		 * 
		 * @param verbose verbose
		 * @return builder for chaining
		 */
		public Builder withVerbose(boolean verbose) {
			this.verbose = verbose;
			return this;
		}

		/**
		 * Specify not to launch installed apps.
		 * 
		 * @return builder for chaining
		 */
		public Builder withoutLaunch() {
			return withLaunch(false);
		}

		/**
		 * Controls whether to launch installed apps.
		 * 
		 * @param launch launch
		 * @return builder for chaining
		 */
		public Builder withLaunch(boolean launch) {
			this.launch = launch;
			return this;
		}

		/**
		 * Disables the default behaviour of suppressing reboots if they are
		 * necessary during an unattended install. To run with reboots enabled,
		 * use this option.
		 * 
		 * @return builder for chaining
		 */
		public Builder withoutSuppressUnattendedReboots() {
			return withSuppressUnattendedReboots(false);
		}

		/**
		 * Control whether reboots during unattended installs are suppressed or not.
		 * 
		 * @param suppressUnattendedReboots suppressUnattendedReboots
		 * @return builder for chaining
		 */
		public Builder withSuppressUnattendedReboots(boolean suppressUnattendedReboots) {
			this.suppressUnattendedReboots = suppressUnattendedReboots;
			return this;
		}
	}

	static Logger LOG = LoggerFactory.getLogger(Apps.class);

	/**
	 * Get the version of this library.
	 * 
	 * @return version
	 */
	public static String[] version() {
		// A single-element array holding the library artifact version.
		return new String[] {
				ArtifactVersion.getVersion("jaul-toolbox", "com.sshtools", "jaul-toolbox-lib") };
	}

	private final ToolboxAppContext ctx;
	private final boolean verbose;
	private final Catalogue catalogue;
	private final Mode mode;
	private final boolean preferStandaloneForSelf;
	private final Path downloadsDir;
	private final boolean useUpdaterForUpdates;
	private final boolean suppressUnattendedReboots;
	private final boolean launch;

	private Apps(Builder bldr) {
		ctx = bldr.context;
		useUpdaterForUpdates = bldr.useUpdaterForUpdates;
		preferStandaloneForSelf = bldr.preferStandaloneForSelf;
		verbose = bldr.verbose;
		// Precedence is catalogue URL, then explicit Catalogue, then the default. If both are set
		// on the builder, the URL wins.
		catalogue = bldr.catalogueUri.map(Catalogue::of).or(() -> bldr.catalogue).
				orElseGet(Catalogue::defaultCatalogue);
		mode = bldr.mode;
		launch = bldr.launch;
		// Prefers an existing ~/Downloads, otherwise <tmpdir>/jaul/<user.name>. Neither is created
		// here; getDownloadsDir creates it on first use.
		downloadsDir = bldr.downloadsDir.
				orElseGet(() -> {
					var d = Path.of(System.getProperty("user.home")).resolve("Downloads");
					if(Files.exists(d)) {
						return d;
					}
					return Path.of(System.getProperty("java.io.tmpdir")).
								resolve("jaul").resolve(System.getProperty("user.name"));
				});		
		suppressUnattendedReboots = bldr.suppressUnattendedReboots;
	}

	/**
	 * Save app definitions to a JSON string.
	 * 
	 * @param apps the list of applications to encode
	 * @return JSON string
	 */
	public String save(List<RemoteAppDef> apps) {
		// Entries are written in list order, pretty-printed.
		var arr = Json.createArrayBuilder();
		for (var rad : apps) {
			arr.add(rad.toJsonObject());
		}
		var swtr = new StringWriter();
		var wf = Json.createWriterFactory(Map.of(JsonGenerator.PRETTY_PRINTING, true));
		var wtr = wf.createWriter(swtr);
		wtr.writeArray(arr.build());
		return swtr.toString();
	}

	/**
	 * Fetch the list of available remote applications.
	 * 
	 * @param phase phase
	 * @return applications
	 */
	public List<RemoteAppDef> available(Phase phase) {
		var l = new ArrayList<RemoteAppDef>();
		available(phase, l::add);
		return l;
	}

	/**
	 * Fetch the list of available remote applications and cause the provided
	 * consumer to be invoked with each.
	 * 
	 * @param phase phase
	 * @param consumer consumer
	 */
	public void available(Phase phase, Consumer<RemoteAppDef> consumer) {
		LOG.info("Current catalogue phase is {} @ {}", phase, catalogue);
		// A bad or missing entry is logged and skipped, so one broken entry does not hide the
		// rest. Failing to read the catalogue itself is rethrown unchecked.
		try (var in = catalogue.content(); var parser = Json.createReader(in)) {
			for (var el : parser.readValue().asJsonArray()) {
				try {
					consumer.accept(new RemoteAppDef(el.asJsonObject(), catalogue.baseUrl(), phase));
				} catch(FileNotFoundException fnfe) {
					// Missing files are logged only when debug is on, though at warn level.
					if(LOG.isDebugEnabled())
						LOG.warn("Missing file in catalogue.", fnfe);
				} catch (Exception e) {
					LOG.warn("Bad entry in catalogue.", e);
				}
			}
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	/**
	 * Check if the local application is out of date from the remote version on
	 * the server.
	 * 
	 * @param localAppDef local app def
	 * @return available installer state
	 */
	public AvailableInstaller check(LocalAppDef localAppDef) {
		var registryDef = localAppDef.getRegistryDef();
		var urlStr = registryDef.getUpdatesUrl().get();
		// ${phase} is replaced by the lower-cased enum name of the registry phase.
		urlStr = urlStr.replace("${phase}", registryDef.getPhase().name().toLowerCase());
		LOG.info("Checking {} using update descriptor {}", localAppDef.getId(), urlStr);
		try {
			var descriptorUrl = URI.create(urlStr).toURL();
			var client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
			try {
				var request = HttpRequest.newBuilder().uri(descriptorUrl.toURI()).timeout(Duration.ofMinutes(2)).GET()
						.build();
				var response = client.send(request, BodyHandlers.ofInputStream());
				if (response.statusCode() == 200) {
					// May be null when Last-Modified is absent or unparseable.
					var date = getDate(response);
					var updateDescriptor = new UpdateDescriptor(response.body());
					var key = MediaKey.get();
					// Falls back to cross-platform media for the same OS and media type before
					// giving up.
					var mediaOr = updateDescriptor.find(key);
					if (mediaOr.isEmpty()) {
						mediaOr = updateDescriptor.find(new MediaKey(key.os(), MediaArch.XPLATFORM, key.type(), null));
						if (mediaOr.isEmpty()) {
							throw new IOException(
									"No updater is available for this application on this operating system and architecture.");
						}
					}
					var media = mediaOr.get();
					var availableVersion = media.version();
					// Only equality is checked. Any difference, including a remote version older
					// than the installed one, is reported as OUT_OF_DATE.
					if (availableVersion.equals(localAppDef.getVersion())) {
						LOG.info("Best available version for {} is the same as installed {}", localAppDef.getId(),
								localAppDef.getVersion());
						return new AvailableInstaller(State.UP_TO_DATE, null, null, localAppDef, null);
					}
					else {
						LOG.info("New available version for {} wil upgrade from {} to {}", localAppDef.getId(),
								localAppDef.getVersion(), availableVersion);
						return new AvailableInstaller(State.OUT_OF_DATE, availableVersion, date, localAppDef, null);
					}
				} else if (response.statusCode() == 403) {
					response.body().close();
					return new AvailableInstaller(State.NOT_YET_AVAILABLE, null, null, localAppDef, null);
				} else {
					response.body().close();
					throw new IOException("Unexpected response code " + response.statusCode());
				}
			} catch (URISyntaxException urise) {
				throw new IllegalArgumentException(urise);
			} catch (InterruptedException ie) {
				throw new IOException(ie);
			}
		} catch (Exception e) {
			if(LOG.isDebugEnabled())
				LOG.warn("Failed to get remote app details.", e);
			else if (LOG.isInfoEnabled())
				LOG.warn("Failed to get remote app details. {}", e.getMessage());
			return new AvailableInstaller(State.ERROR, null, null, localAppDef, e);
		}
	}

	public void setPhase(App regDef, Phase phase) {
		// For system scope a direct registry write is tried first and its failure ignored. The
		// privileged call always runs afterwards, and only its failure is reported.
		if(regDef.getScope() == Scope.SYSTEM) {
			try {
				regDef.setPhase(phase);
			}
			catch(Exception e) {
				// ignored, the privileged call below applies the change
			}			
			try {
				ctx.privilegedCall(new PrivilegedActions.SetPhase(regDef.getId(), phase));
			} catch (Exception e1) {
				throw new IllegalStateException(e1);
			}
		}
		else {
			regDef.setPhase(phase);
		}
		
	}

	public void setAutomaticUpdates(App registryDef, boolean automaticUpdates) {
		// Same pattern as setPhase: try a direct write first, then always apply the change through
		// the privileged call.
		if(registryDef.getScope() == Scope.SYSTEM) {
			try {
				registryDef.setAutomaticUpdates(automaticUpdates);
			}
			catch(Exception e) {
				// ignored, the privileged call below applies the change
			}
			try {
				ctx.privilegedCall(new PrivilegedActions.SetAutomaticUpdates(registryDef.getId(), automaticUpdates));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		else {
			registryDef.setAutomaticUpdates(automaticUpdates);
		}
		
	}

	/**
	 * Fetch a list of full locally installed app definitions that includes the
	 * registry information and launch command. If any of the listed scopes need to be
	 * accessed with elevation, will require this to be passed <code>true</code>.
	 * 
	 * @param allSystem always elevate to get system definitions
	 * @param scopes scopes to include, or all scopes if none are given
	 * @return local apps
	 */
	public List<LocalAppDef> getAllInstalledApps(boolean allSystem, Scope... scopes) {
		var s = Arrays.asList(scopes);
		var l = new ArrayList<App>();
		// An empty scopes array means every scope.
		if(s.isEmpty() || s.contains(Scope.USER)) {
			l.addAll(AppRegistry.get().getApps(Optional.of(Scope.USER)));
		}
		if(s.isEmpty() || s.contains(Scope.SYSTEM)) {
			// With allSystem the elevated fetch runs first. The unprivileged system listing then
			// adds only apps not already present, relying on App equality for de-duplication.
			if(allSystem) {
				try {
					l.addAll(Arrays.asList(ctx.privilegedCall(new PrivilegedActions.GetApps())));
				} catch (Exception e) {
					throw new IllegalStateException("Failed to get system apps.", e);
				}
			}
			for(var app : AppRegistry.get().getApps(Optional.of(Scope.SYSTEM))) {
				if(!l.contains(app)) {
					l.add(app);
				}
			}
		}
		return l.stream().map(LocalAppDef::new).toList();
	}

	/**
	 * Get where downloaded files are placed. Defaults to <code>$HOME/Downloads</code>.
	 * If the directory does not already exist, it is created.
	 * 
	 * @return downloads dir
	 */
	public Path getDownloadsDir() {
		// Created on first use; failure to create it is rethrown unchecked.
		if(!Files.exists(downloadsDir)) {
			try {
				Files.createDirectories(downloadsDir);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return downloadsDir;
	}

	/**
	 * Install an application from remote media, downloading it first unless a
	 * valid download already exists.
	 * 
	 * @param downloadOnly only download, do not install
	 * @param phase phase
	 * @param appDef app definition
	 * @param media media to install
	 * @param rootProgress progress
	 * @param unattended unattended
	 * @param installDir installation directory
	 * @param scope scope
	 * @param onStateChange invoked when the state changes
	 * @param forceElevate always run the installer elevated
	 * @return installed app, or <code>null</code> if download only
	 * @throws IOException on error
	 * @throws InterruptedException if interrupted
	 */	
	public LocalAppDef installFromRemote(boolean downloadOnly, Phase phase, AppDef appDef, Media media, 
			Progress rootProgress, boolean unattended, Optional<Path> installDir, Scope scope, BiConsumer<Progress, State> onStateChange, boolean forceElevate) throws IOException, InterruptedException {
		LOG.info("Installing {} from remote.", appDef.getId());
		var downloads = getDownloadsDir();
		var outFile = downloads.resolve(media.name());
		var downloadsAbs = downloads.toAbsolutePath().normalize();
		var outFileAbs = outFile.toAbsolutePath().normalize();
		// media.name() comes from the remote descriptor, so the resolved file must stay strictly
		// inside the downloads directory. A name such as "../x" escapes it and "." resolves to the
		// directory itself; both are rejected before anything is written.
		if (!outFileAbs.startsWith(downloadsAbs) || outFileAbs.equals(downloadsAbs)) {
			throw new IOException("Invalid media name " + media.name());
		}
		// Elevation is forced by the caller or derived from install dir, current elevation and
		// scope.
		var elevate = forceElevate || isElevate(installDir, scope);
		boolean dload = true;
		// An existing file is reused only if a checksum is published and matches. With no
		// checksum, defaultIfNoChecksum is false here, so the file is downloaded again.
		if(Files.exists(outFile)) {
			rootProgress.message(Level.NORMAL, "Check if download is required");
			dload = !checkIntegrity(rootProgress, media, outFile, false);			
		}
		if (dload) {
			LOG.info("Download {} from {}.", appDef.getId(), media.url());				
			onStateChange.accept(rootProgress, State.DOWNLOADING);
			try (
					var downloadProgress = rootProgress.newJob("Downloading {0}", appDef.getName())) {
				downloadProgress.message(Progress.Level.NORMAL, "{0}", media.name());
				var client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
				var request = HttpRequest.newBuilder().uri(media.url().toURI()).timeout(Duration.ofMinutes(2))
						.header("Content-Type", "application/json").GET().build();
				var response = client.send(request, BodyHandlers.ofInputStream());
				if (response.statusCode() == 200) {
					// fileSize only drives progress reporting; the integrity check below is what
					// validates the content.
					var in = new ProgressingInputStream(response.body(), downloadProgress, media.fileSize());
					// Overwrites any existing file at outFile, including one that failed the
					// integrity check above.
					try (var out = Files.newOutputStream(outFile)) {
						in.transferTo(out);
					}
				} else {
					response.body().close();
					throw new IOException("Unexpected response code " + response.statusCode());
				}
			} catch (URISyntaxException e) {
				throw new IOException("Invalid URL.", e);
			}

			rootProgress.message(Progress.Level.NORMAL, "Check download integrity");
			// After a fresh download a missing checksum counts as valid (true), but a published
			// checksum that does not match aborts the install.
			if (!checkIntegrity(rootProgress, media, outFile, true)) {
				throw new IOException("Detect corrupted download.");
			}
		}
		else {
			rootProgress.message(Level.NORMAL, "Existing download being re-used");
		}
		
		onStateChange.accept(rootProgress, State.INSTALLING);
		
		rootProgress.message(Progress.Level.NORMAL, "Setting file permissions");
		// Executable for all users, not just the owner. The boolean result is not checked.
		outFile.toFile().setExecutable(true, false);

		if (downloadOnly)
			return null;

		rootProgress.message(Progress.Level.NORMAL, "Installing");
		if (Util.isMacOS()) {
			// A millisecond timestamp gives each install its own mount point under /Volumes.
			String volId = "v" + System.currentTimeMillis();
			String volPath = "/Volumes/" + volId;
			var exec = outFile.toString();
			try {
				rootProgress.message(Progress.Level.NORMAL, "Mounting archive");
				var p = new ProcessBuilder("hdiutil", "mount", "-mountpoint", volPath, exec)
						.redirectError(Redirect.INHERIT).redirectInput(Redirect.INHERIT)
						.redirectOutput(Redirect.INHERIT).start();
				if (p.waitFor() == 0) {
					rootProgress.message(Progress.Level.NORMAL, "Executing installer" + System.lineSeparator());
					// The first non-hidden entry on the volume is taken as the app bundle, and the
					// installer stub is run from inside it.
					File[] dir = new File(volPath).listFiles(f -> !f.isHidden());
					if (dir == null || dir.length == 0) {
						throw new IOException("No installer found in volume " + volPath);
					}
					File inst = new File(new File(new File(dir[0], "Contents"), "MacOS"), "JavaApplicationStub");

					runInstallerExecutable(elevate, unattended, inst.toPath(), installDir, scope);

				} else
					throw new IOException("Installer exited with error code " + p.exitValue());
			} finally {
				rootProgress.message(Progress.Level.NORMAL, "Unmounting archive");
				Thread.sleep(1000);
				new ProcessBuilder("hdiutil", "eject", volPath).redirectError(Redirect.INHERIT)
						.redirectInput(Redirect.INHERIT).redirectOutput(Redirect.INHERIT).start().waitFor();
			}
		} else {
			rootProgress.message(Progress.Level.NORMAL, "Executing installer" + System.lineSeparator());
			runInstallerExecutable(elevate, unattended, outFile, installDir, scope);
		}

		// Looks up the app by id after install, which needs an elevated registry read (allSystem
		// true).
		var foundApp = findInstalledApp(appDef);
		try {
			setPhase(foundApp.getRegistryDef(), phase);
		}
		catch(Exception e) {
			rootProgress.message(Level.WARNING, "Failed to set initial update phase to " + phase.name() + ". " + e.getMessage());
		}
		return foundApp;
	}

	public boolean isSelf(AppDef app) {
		return app.getId().equals("com.sshtools.Toolbox");
	}

	public void uninstall(boolean unattended, LocalAppDef appDef)  {
		LOG.info("Uninstalling {}", appDef.getId());
		// Throws NoSuchElementException if the app has no uninstaller. Uninstalling always goes
		// through the privileged call, whatever the scope.
		var args = new ArrayList<String>(Arrays.asList(appDef.getUninstall().get().toString()));
		if(unattended)
			args.add("-q");
		addModeArgs(args);
		addStandardInstall4JArguments(args);
		LOG.info("Running command '{}'", String.join(" ", args));
		ctx.uncheckedPrivilegedCall(new PrivilegedActions.RunCmd(args));
	}

	/**
	 * Update an application from a remote source. The installer is used unless
	 * updating ourself with a preference for the updater, or the updater is
	 * configured to be used for all updates.
	 * 
	 * @param downloadOnly downloadonly
	 * @param unattended unattended
	 * @param quietUnattended quietUnattended
	 * @param localAppDef local application definition
	 * @param progressSupplier progress supplier, used when updating using the
	 *                         installer
	 * @param onStateChange invoked when the state changes
	 * @return updated app
	 */
	public LocalAppDef update(boolean downloadOnly, boolean unattended, boolean quietUnattended, LocalAppDef localAppDef, Supplier<Progress> progressSupplier, BiConsumer<Progress, State> onStateChange) {
		try {
			// useUpdaterForUpdates overrides everything, even downloadOnly. Otherwise the updater
			// is used only when updating self, preferStandaloneForSelf is set and this is not a
			// download-only run; every other case goes through the installer.
			if ((downloadOnly || !isSelf(localAppDef) || !preferStandaloneForSelf) && !useUpdaterForUpdates) {
				return updateUsingInstaller(downloadOnly, unattended, localAppDef, progressSupplier, onStateChange);
			} else {
				return updateUsingUpdater(unattended, quietUnattended, localAppDef);
			}
		} catch (InterruptedException ie) {
			// Checked failures are rethrown unchecked so callers need not declare them.
			throw new IllegalStateException(ie);
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	protected LocalAppDef findInstalledApp(AppDef appDef) {
		return getAllInstalledApps(true).stream().filter(a -> a.getId().equals(appDef.getId()))
				.findFirst()
				.orElseThrow(() -> new IllegalStateException(
						MessageFormat.format("Could not find newly installed app {0}.", appDef.getId())));
	}

	protected boolean isElevate(Optional<Path> installDir, Scope scope) {
		// All three must hold: an explicit install dir, an already elevated context and system
		// scope.
		return installDir.isPresent() && ctx.isElevated() && scope == Scope.SYSTEM;
	}

	/**
	 * AUTO adds no flag, leaving the choice to the installer.
	 */
	private void addModeArgs(ArrayList<String> args) {
		if(mode == Mode.GUI)
			args.add("-g");
		else if(mode == Mode.CONSOLE)
			args.add("-c");
	}

	private void addStandardInstall4JArguments(List<String> args) {
		args.add("-Vjaul.launchApp=true");
		if (verbose) {
			args.add("-Dinstall4j.logToStderr=true");
			args.add("-Dinstall4j.debug=true");
		} else
			args.add("-Dinstall4j.suppressStdout=true");
		if (!launch)
			args.add("-Dinstall4j.noLaunch=true");
		if (suppressUnattendedReboots)
			args.add("-Dinstall4j.suppressUnattendedReboot=true");
		// A software rendering pipeline chosen for this JVM is passed on to the installer.
		if ("sw".equals(System.getProperty("prism.order"))) {
			args.add("-Dprism.order=sw");
			args.add("-Dsun.java2d.noddraw=true");
		}
	}

	private boolean checkIntegrity(Progress rootProgress, Media media, Path outFile, boolean defaultIfNoChecksum) throws IOException {
		try {
			String sum = media.sha256Sum();
			// SHA-256 takes precedence over MD5, and an empty string counts as no checksum. The
			// comparison is exact, so the published sum must be in the same case as the bytesToHex
			// output.
			if (sum != null && !sum.equals(""))
				return getSum(rootProgress, outFile, "SHA256").equals(sum);
			else {
				sum = media.md5Sum();
				if (sum == null || sum.equals(""))
					return defaultIfNoChecksum;
				else
					return getSum(rootProgress, outFile, "MD5").equals(sum);
			}
		} catch (NoSuchAlgorithmException nse) {
			throw new IOException("Missing hashing algos.", nse);
		}
	}

	private Date getDate(HttpResponse<InputStream> response) {
		Date date = null;
		try {
			// RFC 1123 HTTP date format. The English locale is needed so day and month names parse
			// under any default locale.
			date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH)
					.parse(response.headers().firstValue("Last-Modified").get());
		} catch (Exception e) {
			// no usable Last-Modified header, leave the date unknown
		}
		return date;
	}

	private String getSum(Progress rootProgress, Path outFile, String algo) throws NoSuchAlgorithmException, IOException {
		rootProgress.message(Progress.Level.NORMAL, "Found download, checking {0} integrity", algo);
		var digest = MessageDigest.getInstance(algo);
		try (var in = new DigestInputStream(Files.newInputStream(outFile), digest)) {
			// Reads the whole file once; only the digest is kept.
			in.transferTo(OutputStream.nullOutputStream());
		}
		return ToolboxUtils.bytesToHex(digest.digest());
	}

	private void runInstallerExecutable(boolean elevate, boolean unattended, Path exec, Optional<Path> installDir, Scope scope)
			throws IOException, InterruptedException {
		var args = new ArrayList<String>();
		args.add(exec.toString());
		// Unattended runs are quiet and wait up to 20 for the previous instance before installing.
		if (unattended) {
			args.add("-q");
			args.add("-wait");
			args.add("20");
		}
		addModeArgs(args);
		if (installDir.isPresent()) {
			args.add("-dir");
			args.add(installDir.get().toString());
			// -alerts and the splash are only added for unattended runs into an explicit
			// directory, and the splash never in console mode.
			if (unattended) {
				args.add("-alerts");
				if(mode != Mode.CONSOLE) {
					args.add("-splash");
					args.add("Installing");
				}
			}
		}
		addStandardInstall4JArguments(args);
		LOG.info("Running installer executable. '{}'", String.join(" ", args));
		if (elevate) {
			try {
				ctx.privilegedCall(new PrivilegedActions.RunCmd(args));
			} catch (IOException | RuntimeException ioe) {
				throw ioe;
			} catch (Exception e) {
				throw new IOException("Failed to run elevated command.", e);
			}
		} else {
			var p = new ProcessBuilder(args).redirectError(Redirect.INHERIT).redirectInput(Redirect.INHERIT)
					.redirectOutput(Redirect.INHERIT).start();
			// A non-zero exit from the installer is an error; the exit code goes into the message.
			if (p.waitFor() != 0) {
				throw new IOException("Installer exited with error code " + p.exitValue());
			}
		}
	}

	private LocalAppDef updateUsingInstaller(boolean downloadOnly, boolean unattended, LocalAppDef localAppDef,
			Supplier<Progress> progressSupplier, BiConsumer<Progress, State> onStateChange)
			throws IOException, InterruptedException, URISyntaxException {
		// Fetch the update descriptor for this app
		var updateDescriptor = UpdateDescriptor.get(localAppDef.getDescriptor().toURI());
		var regDef = localAppDef.getRegistryDef();
		// Reinstalls into the existing registry directory and scope with the registry phase,
		// without forced elevation.
		return installFromRemote(downloadOnly, localAppDef.getRegistryDef().getPhase(), localAppDef,
				updateDescriptor.getMedia().orElseThrow(() -> new IOException("Not available for this operating system and architecture.")),
				progressSupplier.get(), unattended, Optional.of(regDef.getDir()), 
				regDef.getScope(), onStateChange, false);
	}

	private LocalAppDef updateUsingUpdater(boolean unattended, boolean quietUnattended, LocalAppDef localAppDef)
			throws IOException, InterruptedException {
		var args = new ArrayList<String>();
		// Never quiet when updating self, and only quiet when both unattended and quietUnattended
		// are set.
		if (unattended && !isSelf(localAppDef) && quietUnattended)
			args.add("-q");
		addModeArgs(args);
		addStandardInstall4JArguments(args);
		localAppDef.getRegistryDef().getUpdatesUrl().ifPresent(
				url -> args.add("-VupdatesUrl=" + url.replace("${phase}", localAppDef.getRegistryDef().getPhase().name().toLowerCase())));
		if (preferStandaloneForSelf && isSelf(localAppDef)) {
			LOG.info("Updating self {} using {}. '{}'", localAppDef.getId(),
					localAppDef.getUpdater().map(Path::toString).orElse("No updater"), String.join(" ", args));
			Install4JUpdater.runWithRuntimeDir(() -> {
				ApplicationLauncher.launchApplication(localAppDef.getRegistryDef().getLauncherId(),
								args.toArray(new String[0]), true, new ApplicationLauncher.Callback() {
							@Override
							public void exited(int exitValue) {
								// The launcher callback ends this JVM with the updater's exit
								// code, so a self update does not return normally once the updater
								// exits.
								System.exit(exitValue);
							}

							@Override
							public void prepareShutdown() {
							}
						});
			}, Install4JUpdater.bestRuntimePath(localAppDef.getRegistryDef().getDir()));
		} else {
			// Throws NoSuchElementException when no updater is registered. update() does not wrap
			// this.
			var updaterPath = localAppDef.getUpdater().get();
			var dir = localAppDef.getRegistryDef().getDir();
			if (Util.isMacOS()) {
				// On macOS the updater runs from its own directory using a relative "./name" path;
				// elsewhere it uses the absolute path with the app directory as working directory.
				dir = updaterPath.getParent();
				args.add(0, "./" + updaterPath.getFileName().toString());
			} else
				args.add(0, updaterPath.toString());
			LOG.info("Updating app {} using {} in {}'", localAppDef.getId(), String.join(" ", args),
					dir);
			var p = new ProcessBuilder(args)
					.directory(dir.toFile()).redirectError(Redirect.INHERIT).redirectInput(Redirect.INHERIT)
					.redirectOutput(Redirect.INHERIT).start();
			if (p.waitFor() != 0) {
				throw new IOException("Updater exited with error code " + p.exitValue());
			}
		}

		// Re-read from the registry so the returned definition reflects the updated install.
		return findInstalledApp(localAppDef);
	}
}
