/*
 * Drives the Apps library end to end against the catalogue named by the first argument. It builds
 * Apps with a context that runs each privileged action directly in this process, lists the stable
 * apps, installs the first one with the media picked for this machine, prints the installed apps
 * and the check state, then uninstalls it. Progress messages are formatted with MessageFormat and
 * printed.
 */
import com.sshtools.jaul.AppRegistry.Scope;
import com.sshtools.jaul.Phase;
import com.sshtools.jaul.toolbox.lib.Apps;
import com.sshtools.jaul.toolbox.lib.ToolboxAppContext;
import com.sshtools.sequins.Progress;

import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Lists a catalogue, installs its first app, checks it and uninstalls it.
 * Run with the catalogue URL as the only argument.
 */
public class AppsExample {

	public static void main(String[] args) throws Exception {
		// Reports the process as not elevated and calls each privileged action in place, with no
		// elevation step.
		var context = new ToolboxAppContext() {
			@Override
			public boolean isElevated() {
				return false;
			}

			@Override
			public <R> R privilegedCall(Callable<R> action) throws Exception {
				return action.call();
			}
		};
		Progress progress = (level, pattern, params) -> System.out.println(level + ": " + MessageFormat.format(pattern, params));

		System.out.println("Version " + Arrays.toString(Apps.version()));
		// args[0] must be present or this throws ArrayIndexOutOfBoundsException; downloads go to a
		// fresh temporary folder.
		var apps = new Apps.Builder(context).withCatalogue(args[0])
				.withDownloadsDir(Files.createTempDirectory("downloads")).withoutLaunch().build();
		var available = apps.available(Phase.STABLE);
		System.out.println("Available " + available.stream().map(a -> a.getId()).toList());

		// get(0) throws when the catalogue yields no usable app, and orElseThrow throws when the
		// descriptor has no media for this machine.
		var remote = available.get(0);
		var installed = apps.installFromRemote(false, Phase.STABLE, remote, remote.getMedia().orElseThrow(), progress,
				true, Optional.empty(), Scope.USER, (p, state) -> System.out.println(state), false);
		System.out.println("Installed " + apps.getAllInstalledApps(false));
		System.out.println("Check " + apps.check(installed).state());
		apps.uninstall(true, installed);
		System.out.println("Uninstalled, installed now " + apps.getAllInstalledApps(false));
	}
}
