/*
 * Parses and orders three-part versions, comparing major, then minor, then build numerically.
 */
package com.soldara.jiraxporter.utils;

/**
 * Class that can compare versions in the format X.Y.Z
 * 
 *
 */
public class Version implements Comparable<Version> {

	private int major;
	private int minor;
	private int build;

	public Version(int major, int minor, int build) {
		this.major = major;
		this.minor = minor;
		this.build = build;
	}

	public Version(String version) {
		if (null != version) {
			final String[] parts = version.split("\\.");
			if (parts.length > 0) {
				major = parseVersionPart(parts[0]);
				if (parts.length > 1) {
					minor = parseVersionPart(parts[1]);
					if (parts.length > 2) {
						build = parseVersionPart(parts[2]);
					}
				}
			}
		}
	}

	/**
	 * Numeric comparison puts 7.10.0 after 7.9.5, unlike a plain string comparison.
	 */
	@Override
	public int compareTo(Version version) {
		final int majorComp = Integer.valueOf(major).compareTo(version.major);
		if (majorComp == 0) {
			final int minorComp = Integer.valueOf(minor).compareTo(version.minor);
			if (minorComp == 0) {
				return Integer.valueOf(build).compareTo(version.build);
			} else {
				return minorComp;
			}
		} else {
			return majorComp;
		}
	}

	private static int parseVersionPart(String v) {
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

}
