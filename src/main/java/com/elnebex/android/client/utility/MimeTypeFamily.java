/*
 * Sorts a MIME type string such as "image/png" into one of six top-level families by testing it
 * against one case-insensitive pattern per family, in declaration order.
 */
package com.elnebex.android.client.utility;

import java.util.regex.Pattern;

public enum MimeTypeFamily {

	APPLICATION,
	AUDIO,
	IMAGE,
	MULTIPART,
	TEXT,
	VIDEO;

	/**
	 * Each pattern needs the exact family prefix, a slash, and then one or more word characters,
	 * hyphens, pluses or dots, so "text/plain; charset=utf-8" fails because of the semicolon and
	 * space.
	 */
	private static final Pattern APPLICATION_REGEX = Pattern.compile("^application/(\\w|-|_|\\+|\\.)+$", Pattern.CASE_INSENSITIVE);
	private static final Pattern AUDIO_REGEX = Pattern.compile("^audio/(\\w|-|_|\\+|\\.)+$", Pattern.CASE_INSENSITIVE);
	private static final Pattern IMAGE_REGEX = Pattern.compile("^image/(\\w|-|_|\\+|\\.)+$", Pattern.CASE_INSENSITIVE);
	private static final Pattern MULTIPART_REGEX = Pattern.compile("^multipart/(\\w|-|_|\\+|\\.)+$", Pattern.CASE_INSENSITIVE);
	private static final Pattern TEXT_REGEX = Pattern.compile("^text/(\\w|-|_|\\+|\\.)+$", Pattern.CASE_INSENSITIVE);
	private static final Pattern VIDEO_REGEX = Pattern.compile("^video/(\\w|-|_|\\+|\\.)+$", Pattern.CASE_INSENSITIVE);

	/**
	 * Unmatched input, e.g. "font/woff" or "image/", throws IllegalArgumentException, so a
	 * returned family is never null.
	 */
	public static MimeTypeFamily fromString(final String code) {
		MimeTypeFamily family = null;
		if (APPLICATION_REGEX.matcher(code).matches()) {
			family = APPLICATION;
		} else if (AUDIO_REGEX.matcher(code).matches()) {
			family = AUDIO;
		} else if (IMAGE_REGEX.matcher(code).matches()) {
			family = IMAGE;
		} else if (MULTIPART_REGEX.matcher(code).matches()) {
			family = MULTIPART;
		} else if (TEXT_REGEX.matcher(code).matches()) {
			family = TEXT;
		} else if (VIDEO_REGEX.matcher(code).matches()) {
			family = VIDEO;
		} else {
			throw new IllegalArgumentException("Unable to determine mime-type family for code '" + code + "'");
		}

		return family;
	}
}
