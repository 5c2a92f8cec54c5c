/*
 * Stand-in for Solar2D's PermissionsSettings: the permissions of one request.
 */
package com.ansca.corona.permissions;

public class PermissionsSettings {
	private final String[] permissions;
	private boolean serviced;

	public PermissionsSettings(String... permissions) {
		this.permissions = permissions;
	}

	public String[] getPermissions() {
		return permissions;
	}

	public void markAsServiced() {
		serviced = true;
	}

	public boolean isServiced() {
		return serviced;
	}
}
