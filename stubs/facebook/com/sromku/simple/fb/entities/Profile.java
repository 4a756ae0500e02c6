/*
 * Stand-in for the Facebook sign-in library's Profile (see SimpleFacebook).
 */
package com.sromku.simple.fb.entities;

public class Profile {
	private final String name;

	public Profile(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
