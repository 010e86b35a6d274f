package com.obsator.util;

/**
 * The major and minor numbers of a driver version string such as "3.6.1.13891"; a missing part is 0.
 */
public class DriverVersion {
	private int major;
	private int minor;

	public DriverVersion(String version) {
		int[] parts = new int[2];
		int n = 0;
		int i = 0;
		while (version != null && n < 2 && i < version.length()) {
			int start = i;
			while (i < version.length() && Character.isDigit(version.charAt(i)))
				i++;
			if (i == start)
				break;
			parts[n++] = Integer.parseInt(version.substring(start, i));
			if (i < version.length() && version.charAt(i) == '.')
				i++;
			else
				break;
		}
		major = parts[0];
		minor = parts[1];
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

}//DriverVersion
