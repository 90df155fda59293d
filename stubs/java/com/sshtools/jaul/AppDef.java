/* Stand-in for the update library's AppDef, written from its callers. */
package com.sshtools.jaul;

/**
 * An application definition.
 */
public interface AppDef {

	/**
	 * @return ID
	 */
	String getId();

	/**
	 * @return name
	 */
	String getName();
}
