package com.sshtools.jaul.toolbox.common;

/**
 * The state of an application.
 */
public enum State {
	/**
	 * Renaming a constant changes its name() and what valueOf accepts.
	 */
	UP_TO_DATE, OUT_OF_DATE, NOT_YET_AVAILABLE, ERROR, DOWNLOADING, INSTALLING
}
