/*
 * Formats a byte count as a short size string with one decimal place, using binary units.
 */
package com.elnebex.android.client.utility;

public class FileUtils {
	static public final long B = 1;
	static public final long KiB = 1024;
	static public final long MiB = KiB * 1024;
	static public final long GiB = MiB * 1024;
	static public final long kibLimit = 100;
	static public final long mibLimit = 100000;
	static public final long gibLimit = 100000000;

	static public String getHumanReadableSize(long size) {
		// Thresholds are decimal while divisors are binary, so 150000 bytes passes mibLimit and
		// prints as 0.1 MB (150000/1048576); negative sizes give "?".
		if (size >= gibLimit) {
			return String
					.format("%.1f GB", (float) size / (float) GiB);
		} else if (size >= mibLimit) {
			return String
					.format("%.1f MB", (float) size / (float) MiB);
		} else if (size >= kibLimit) {
			return String
					.format("%.1f KB", (float) size / (float) KiB);
		} else if (size >= 0) {
			return String.format("%d B", Long.valueOf(size));
		} else {
			return "?";
		}
	}
}
