/*
 * Stand-in for the Facebook sign-in library's Permission (see SimpleFacebook): the permissions the
 * app asks for.
 */
package com.sromku.simple.fb;

public enum Permission {
	PUBLISH_ACTION("publish_actions");

	public enum Type {
		READ,
		PUBLISH
	}

	private final String value;

	Permission(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
