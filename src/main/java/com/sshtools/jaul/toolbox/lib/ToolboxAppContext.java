package com.sshtools.jaul.toolbox.lib;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Callable;

/**
 * Handed in by the caller of {@link Apps} to run actions with the rights
 * they need.
 */
public interface ToolboxAppContext {

	/**
	 * How installers, uninstallers and updaters are run.
	 */
	public enum Mode {
		AUTO, GUI, CONSOLE
	}

	/**
	 * Get whether this process is elevated.
	 * 
	 * @return elevated
	 */
	boolean isElevated();

	/**
	 * Run an action with the rights it needs.
	 * 
	 * @param <R> result type
	 * @param action action
	 * @return result
	 * @throws Exception on error
	 */
	<R> R privilegedCall(Callable<R> action) throws Exception;

	/**
	 * Run an action with the rights it needs, rethrowing any checked exception
	 * unchecked.
	 * 
	 * @param <R> result type
	 * @param action action
	 * @return result
	 */
	default <R> R uncheckedPrivilegedCall(Callable<R> action) {
		// RuntimeException is caught before Exception, so unchecked exceptions pass through
		// unwrapped; an IOException becomes UncheckedIOException and any other checked one
		// IllegalStateException.
		try {
			return privilegedCall(action);
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
