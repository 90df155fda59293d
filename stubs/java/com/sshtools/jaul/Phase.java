/* Stand-in for the update library's Phase, written from its callers. */
package com.sshtools.jaul;

/**
 * Update phases.
 */
public enum Phase {
	STABLE, EA
}
