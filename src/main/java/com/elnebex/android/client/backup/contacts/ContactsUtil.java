/*
 * Reads one contact from a JSON file with Gson; the try-with-resources block closes the reader,
 * and with it the file, even when parsing throws.
 */
package com.elnebex.android.client.backup.contacts;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.elnebex.android.client.backup.contacts.data.Contact;

import java.io.FileReader;
import java.io.IOException;

public class ContactsUtil {

    public static Contact convertFileToContact( String filePath) throws IOException{

        try (JsonReader reader = new JsonReader(new FileReader(filePath))) {
            return new Gson().fromJson(reader, Contact.class);
        }
    }
}
