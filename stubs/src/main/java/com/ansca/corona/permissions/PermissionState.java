/*
 * Stand-in for Solar2D's PermissionState.
 */
package com.ansca.corona.permissions;

public enum PermissionState {
	/** Declared in the manifest and granted. */
	GRANTED,
	/** Declared in the manifest, not granted. */
	DENIED,
	/** Not declared in the manifest. */
	MISSING
}
