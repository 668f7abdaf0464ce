/*
 * Reads a backed-up message file from a path and parses its whole JSON content with Gson, always
 * as an SmsMessage, closing the file when done.
 */
package com.elnebex.android.client.backup.smsmms;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.elnebex.android.client.backup.smsmms.data.SmsMessage;
import com.elnebex.android.client.backup.smsmms.data.TextMessage;

import java.io.FileReader;
import java.io.IOException;

public class SmsMmsUtility {

	public static TextMessage convertFileToSms(String path) throws IOException {
		Gson g = new Gson();
		try (JsonReader jr = new JsonReader(new FileReader(path))) {
			return g.fromJson(jr, SmsMessage.class);
		}
	}

}
