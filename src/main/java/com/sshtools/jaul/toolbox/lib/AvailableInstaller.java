package com.sshtools.jaul.toolbox.lib;

import com.sshtools.jaul.LocalAppDef;
import com.sshtools.jaul.toolbox.common.State;

import java.util.Date;

/**
 * The result of {@link Apps#check(LocalAppDef)}.
 * 
 * @param state state
 * @param version available version, if out of date
 * @param date date of the available version, if known
 * @param app the app checked
 * @param error error, if the state is {@link State#ERROR}
 */
public record AvailableInstaller(State state, String version, Date date, LocalAppDef app, Exception error) {
}
