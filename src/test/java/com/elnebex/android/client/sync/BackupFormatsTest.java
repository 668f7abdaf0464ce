/*
 * Seeds two each of videos, audio files, contacts, SMS and MMS and turns on those five types. It
 * checks where each item lands on the server and what the stored contact, SMS and MMS files
 * contain.
 */
package com.elnebex.android.client.sync;

import android.app.Activity;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertTrue;

public class BackupFormatsTest extends BackupTestCase {

    @Test
    public void videosAudioContactsAndMessagesArriveInTheirFormats() throws Exception {
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/VID_1.mp4", 1600000200L);
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/VID_2.mp4", 1600000300L);
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song 1.mp3", 1600000400L);
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song 2.mp3", 1600000500L);
        long bob = contact("Bob Builder", "+4791111111", "bob@mail.example");
        contact("Carol", "+4792222222", "carol@mail.example");
        long sms = sms("+4791111111", "See you at eight", 1600000600000L, 1);
        sms("+4792222222", "On my way", 1600000700000L, 2);
        long mms = mms("+4791111111", "Holiday", "Look at this", "JPEGDATA".getBytes());
        mms("+4792222222", "Party", "Bring this", "PNGDATA".getBytes());

        Activity backup = openBackupScreen();
        // Images stays off, so only the ten seeded items should go up.
        for (String type : new String[]{"Video", "Audio", "Contacts", "SMS", "MMS"}) {
            toggle(backup, type);
        }

        String dev = "/anna/robolectric/";
        // Audio keeps its full device path: the absolute file path, leading slash included,
        // follows Media/Audio.
        String audio = dev + "Media/Audio" + new File(Environment.getExternalStorageDirectory(), "Music/song 1.mp3").getAbsolutePath();
        // Done when the listed paths exist and the device folder holds exactly ten files. The
        // range from dev to dev plus a tilde takes in the keys that start with dev, because tilde
        // sorts after the other printable ASCII characters.
        waitFor(() -> server.state().entries.keySet().containsAll(java.util.Arrays.asList(dev + "Camera uploads/VID_1.mp4",
                dev + "Camera uploads/VID_2.mp4", audio, dev + "Contacts/" + bob + ".contact", dev + "Sms/" + sms + ".sms",
                dev + "Mms/" + mms + ".mms")) && server.state().entries.subMap(dev, dev + "~").values().stream().filter(e -> !e.folder).count() == 10);

        String contact = stored(dev + "Contacts/" + bob + ".contact");
        assertTrue(contact, contact.contains("\"name\":\"Bob Builder\"") && contact.contains("\"phoneNumber\":\"+4791111111\"")
                && contact.contains("\"address\":\"bob@mail.example\""));
        String text = stored(dev + "Sms/" + sms + ".sms");
        assertTrue(text, text.contains("\"body\":\"See you at eight\"") && text.contains("\"isInbox\":true"));
        // The stored MMS ends with the Base64 of its picture, directly after the JSON.
        String picture = stored(dev + "Mms/" + mms + ".mms");
        assertTrue(picture, picture.contains("\"subject\":\"Holiday\"") && picture.contains("\"body\":\"Look at this\"")
                && picture.endsWith(android.util.Base64.encodeToString("JPEGDATA".getBytes(), android.util.Base64.NO_WRAP)));
    }
}
