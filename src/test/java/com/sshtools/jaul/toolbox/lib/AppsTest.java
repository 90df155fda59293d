/*
 * Tests Apps against a loopback HTTP server that serves catalogues, update descriptors and
 * installer scripts from the shared ROUTES map and counts requests per path in HITS. Each test
 * builds Apps through builder(), whose context records every privileged action in PRIVILEGED
 * before running it in place. publish() must run before an app is installed or checked, since it
 * puts the installer, its stable descriptor and a one-entry catalogue in ROUTES. Later publishes
 * of the same id replace that descriptor and catalogue. Installs land under the real user home,
 * whose .jaul/apps folder the user registry reads.
 */
package com.sshtools.jaul.toolbox.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sshtools.jaul.AppRegistry.Scope;
import com.sshtools.jaul.LocalAppDef;
import com.sshtools.jaul.Phase;
import com.sshtools.jaul.UpdateDescriptor.Media;
import com.sshtools.jaul.toolbox.common.State;
import com.sshtools.jaul.toolbox.lib.ToolboxAppContext.Mode;
import com.sshtools.sequins.Progress;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.json.Json;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of {@link Apps}, against catalogues, descriptors and the stand-in
 * installer served on loopback.
 */
class AppsTest {

	/**
	 * Install folders and the user registry file sit under this real home, not under the temporary
	 * folder.
	 */
	private static final Path HOME = Path.of(System.getProperty("user.home"));
	private static final Progress PROGRESS = (level, pattern, args) -> {
	};
	/** Served content (byte[]) or status (Integer) by path. */
	private static final Map<String, Object> ROUTES = new ConcurrentHashMap<>();
	/**
	 * Requests per path, kept across all tests; used to prove a download was fetched only once.
	 */
	private static final Map<String, Integer> HITS = new ConcurrentHashMap<>();
	/**
	 * Every action passed to privilegedCall, in call order; shared by all tests and cleared before
	 * any check that compares it.
	 */
	private static final List<Callable<?>> PRIVILEGED = new CopyOnWriteArrayList<>();
	private static HttpServer server;
	private static String base;

	@TempDir
	Path downloads;

	@BeforeAll
	static void serve() throws IOException {
		// Port 0 lets the system pick a free port, which is read back into base once the server
		// starts.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			var path = x.getRequestURI().getPath();
			HITS.merge(path, 1, Integer::sum);
			// A byte[] route is sent with status 200 and a fixed Last-Modified header, which the
			// check test expects as the available version's date; an Integer route is sent as a
			// bare status, and an unknown path gives 404.
			if (ROUTES.get(path) instanceof byte[] body) {
				x.getResponseHeaders().add("Last-Modified", "Tue, 01 Dec 2026 10:00:00 GMT");
				x.sendResponseHeaders(200, body.length);
				x.getResponseBody().write(body);
			} else {
				// A length of -1 sends the status with no body.
				x.sendResponseHeaders((Integer) ROUTES.getOrDefault(path, 404), -1);
			}
			x.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/**
	 * Returns a new builder on each call, aimed at the served catalogue and this test's temporary
	 * downloads folder, with launching off and console mode.
	 */
	private Apps.Builder builder() {
		return new Apps.Builder(new ToolboxAppContext() {
			@Override
			public boolean isElevated() {
				return false;
			}

			@Override
			public <R> R privilegedCall(Callable<R> action) throws Exception {
				PRIVILEGED.add(action);
				return action.call();
			}
		}).withCatalogue(base + "catalogue.json").withDownloadsDir(downloads).withoutLaunch().withMode(Mode.CONSOLE);
	}

	private static String entry(String id) {
		// For id x the updatesUrl is x/${phase}.json, relative to the catalogue's folder, so the
		// stable phase resolves to /x/stable.json on this server.
		return "{\"id\":\"" + id + "\",\"name\":\"App " + id + "\",\"updatesUrl\":\"" + id + "/${phase}.json\"}";
	}

	/**
	 * Serve the stand-in installer of an app at a version, its descriptor and a
	 * catalogue of that app alone.
	 */
	private RemoteAppDef publish(String id, String version) throws Exception {
		// Appends the app's registry properties to the script read from stubs/installer; its
		// SHA-256 and byte length then go into the descriptor.
		var installer = (Files.readString(Path.of("stubs/installer")) + "id=" + id + "\nname=App " + id + "\nversion="
				+ version + "\nupdatesUrl=" + base + id + "/${phase}.json\nlauncherId=updater\n").getBytes();
		var sum = ToolboxUtils.bytesToHex(MessageDigest.getInstance("SHA-256").digest(installer));
		ROUTES.put("/" + id + "/" + version, installer);
		// The media url is the bare version, so it resolves against the descriptor's location: for
		// id a and version 1.0 the installer comes from /a/1.0. LINUX with XPLATFORM is what
		// getMedia falls back to on any Linux machine.
		ROUTES.put("/" + id + "/stable.json", ("{\"media\":[{\"os\":\"LINUX\",\"arch\":\"XPLATFORM\","
				+ "\"type\":\"INSTALLER\",\"version\":\"" + version + "\",\"name\":\"" + id + "-" + version
				+ ".sh\",\"url\":\"" + version + "\",\"fileSize\":" + installer.length + ",\"sha256Sum\":\"" + sum
				+ "\"}]}").getBytes());
		// Replaces the whole catalogue with this one app.
		ROUTES.put("/catalogue.json", ("[" + entry(id) + "]").getBytes());
		// Reads the app back through available(), so the returned entry holds the descriptor just
		// served.
		return builder().build().available(Phase.STABLE).get(0);
	}

	/**
	 * Publishes version 1.0 again on each call and installs into the home folder named by the id.
	 */
	private LocalAppDef install(String id, Phase phase) throws Exception {
		var remote = publish(id, "1.0");
		return builder().build().installFromRemote(false, phase, remote, remote.getMedia().get(), PROGRESS, true,
				Optional.of(HOME.resolve(id)), Scope.USER, (p, s) -> {
				}, false);
	}

	private static List<String> ids(List<LocalAppDef> apps) {
		return apps.stream().map(LocalAppDef::getId).toList();
	}

	@Test
	void version() {
		assertEquals("1.2.3", Apps.version()[0]);
	}

	@Test
	void availableSkipsBadEntriesAndSaveReadsBack() throws Exception {
		publish("good.one", "1.0");
		publish("good.two", "1.0");
		var good = "[" + entry("good.one") + "," + entry("good.two") + "]";
		// Adds an entry whose descriptor path is not served, giving 404, and one with no name or
		// updatesUrl; available() must drop both, keep the order, and save() must write back only
		// the two good entries.
		ROUTES.put("/catalogue.json", good.replace("]", "," + entry("missing") + ",{\"id\":\"bad\"}]").getBytes());
		var apps = builder().build();
		var found = apps.available(Phase.STABLE);
		assertEquals(List.of("good.one", "good.two"), found.stream().map(RemoteAppDef::getId).toList());
		// The arrays are compared after parsing, so spacing and key order in the saved text do not
		// matter.
		assertEquals(Json.createReader(new StringReader(good)).readArray(),
				Json.createReader(new StringReader(apps.save(found))).readArray());
	}

	@Test
	void installFromRemoteRunsInstallerAndReusesDownload() throws Exception {
		// Installs in phase EA though only stable.json is served, and expects the registry to keep
		// EA.
		var app = install("installed.app", Phase.EA);
		assertEquals(Phase.EA, app.getRegistryDef().getPhase());
		var dir = HOME.resolve("installed.app");
		var log = Files.readString(dir.resolve("installer.log"));
		assertTrue(log.startsWith("-q -wait 20 -c -dir " + dir + " "), log);
		assertEquals(1, HITS.get("/installed.app/1.0"));
		// The same bytes are published again, so the second install must reuse the file already in
		// the downloads folder rather than request /installed.app/1.0 again.
		install("installed.app", Phase.STABLE);
		assertEquals(1, HITS.get("/installed.app/1.0"));
	}

	@Test
	void installFromRemoteRejectsCorruptDownloadOrOnlyDownloads() throws Exception {
		var remote = publish("downloaded.app", "1.0");
		var media = remote.getMedia().get();
		// Same media but a sha256Sum of "00", which no digest matches, so the install must fail
		// with IOException.
		var corrupt = new Media(media.key(), media.version(), media.name(), media.url(), media.fileSize(), "00", null);
		var apps = builder().build();
		assertThrows(IOException.class, () -> apps.installFromRemote(false, Phase.STABLE, remote, corrupt, PROGRESS,
				true, Optional.empty(), Scope.USER, (p, s) -> {
				}, false));
		// With the first flag true the call returns null, leaves the installer in the downloads
		// folder and registers nothing.
		assertNull(apps.installFromRemote(true, Phase.STABLE, remote, media, PROGRESS, true, Optional.empty(),
				Scope.USER, (p, s) -> {
				}, false));
		assertTrue(Files.exists(downloads.resolve(media.name())));
		assertFalse(ids(apps.getAllInstalledApps(false)).contains("downloaded.app"));
	}

	@Test
	void getAllInstalledAppsFiltersByScope() throws Exception {
		install("listed.app", Phase.STABLE);
		var apps = builder().build();
		assertTrue(ids(apps.getAllInstalledApps(false)).contains("listed.app"));
		// The install used Scope.USER, so the app is absent when only SYSTEM is listed.
		assertFalse(ids(apps.getAllInstalledApps(false, Scope.SYSTEM)).contains("listed.app"));
	}

	@Test
	void checkReportsEachState() throws Exception {
		var app = install("checked.app", Phase.STABLE);
		var apps = builder().build();
		assertEquals(State.UP_TO_DATE, apps.check(app).state());
		// Publishing 2.0 replaces stable.json, putting the installed 1.0 behind; the expected date
		// is the server's Last-Modified header.
		publish("checked.app", "2.0");
		var newer = apps.check(app);
		assertEquals(List.of(State.OUT_OF_DATE, "2.0", Date.from(Instant.parse("2026-12-01T10:00:00Z"))),
				List.of(newer.state(), newer.version(), newer.date()));
		// A 403 on the descriptor must give NOT_YET_AVAILABLE, while a 500 must give ERROR with
		// the exception kept.
		ROUTES.put("/checked.app/stable.json", 403);
		assertEquals(State.NOT_YET_AVAILABLE, apps.check(app).state());
		ROUTES.put("/checked.app/stable.json", 500);
		var failed = apps.check(app);
		assertEquals(State.ERROR, failed.state());
		assertNotNull(failed.error());
	}

	@Test
	void updateThroughInstallerOrUpdater() throws Exception {
		var app = install("updated.app", Phase.STABLE);
		publish("updated.app", "2.0");
		// Updating through the installer must rewrite the user registry file to version 2.0.
		builder().build().update(false, true, true, app, () -> PROGRESS, (p, s) -> {
		});
		assertTrue(Files.readString(HOME.resolve(".jaul/apps/updated.app.properties")).contains("version=2.0"));
		// Updating through the updater must pass it the descriptor URL with the phase already
		// filled in, as shown in updater.log in the app's folder.
		builder().withUseUpdaterForUpdates(true).build().update(false, true, true, app, () -> PROGRESS, (p, s) -> {
		});
		var log = Files.readString(HOME.resolve("updated.app/updater.log"));
		assertTrue(log.startsWith("-q ") && log.contains(" -VupdatesUrl=" + base + "updated.app/stable.json"), log);
	}

	@Test
	void uninstallRemovesApp() throws Exception {
		var app = install("removed.app", Phase.STABLE);
		var apps = builder().build();
		apps.uninstall(true, app);
		assertFalse(ids(apps.getAllInstalledApps(false)).contains("removed.app"));
	}

	@Test
	void setPhaseAndAutomaticUpdatesPrivilegedOnlyForSystem() throws Exception {
		var apps = builder().build();
		var user = install("phased.app", Phase.STABLE).getRegistryDef();
		// Drops any actions recorded earlier, so only the calls below are compared.
		PRIVILEGED.clear();
		apps.setPhase(user, Phase.EA);
		apps.setAutomaticUpdates(user, true);
		var props = Files.readString(HOME.resolve(".jaul/apps/phased.app.properties"));
		assertTrue(props.contains("phase=EA") && props.contains("automaticUpdates=true"), props);
		// User-scope changes go straight to the properties file, without privilegedCall.
		assertEquals(List.of(), PRIVILEGED);

		// Writes a system registry entry directly into /etc/jaul/apps, which needs write access
		// there; it is deleted in finally so later SYSTEM listings do not see it.
		var file = Path.of("/etc/jaul/apps/system.app.properties");
		Files.createDirectories(file.getParent());
		Files.writeString(file, "id=system.app\nname=System\nversion=1.0\ndir=/opt/system.app\n");
		try {
			var system = apps.getAllInstalledApps(false, Scope.SYSTEM).stream()
					.filter(a -> a.getId().equals("system.app")).findFirst().get().getRegistryDef();
			apps.setPhase(system, Phase.EA);
			apps.setAutomaticUpdates(system, true);
			// System-scope changes must go through privilegedCall as SetPhase then
			// SetAutomaticUpdates, matched by record equality.
			assertEquals(List.of(new PrivilegedActions.SetPhase("system.app", Phase.EA),
					new PrivilegedActions.SetAutomaticUpdates("system.app", true)), PRIVILEGED);
		} finally {
			Files.delete(file);
		}
	}

	@Test
	void getDownloadsDirCreatesFolder() {
		var dir = downloads.resolve("new");
		// getDownloadsDir() must return the folder given and create it when it does not exist.
		assertEquals(dir, builder().withDownloadsDir(dir).build().getDownloadsDir());
		assertTrue(Files.isDirectory(dir));
	}
}
