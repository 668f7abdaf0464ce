/*
 * Checks how HttpPath turns a storage path into a request URI. A path without a host gets the
 * file-service base in front. Everything below the mount point is encoded as one segment, so /
 * becomes %2F, a space %20 and + %2B. Parameters are appended and dropped again by copying, and an
 * @ in the user segment is kept.
 */
package com.elnebex.android.client.utility;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HttpPathTest {

    @Test
    public void segmentsAreEncodedAndDeeperFoldersGoAsOneSegment() {
        // The folders up to Sync stay separate segments, while My Docs/a+b.txt below them becomes
        // the single segment My%20Docs%2Fa%2Bb.txt.
        HttpPath path = new HttpPath("https://jfs.elnebex.com/jfs/anna/Jotta/Sync/My Docs/a+b.txt");
        path.addParam(new BasicNameValuePair("mode", "bin"));
        assertEquals("https://jfs.elnebex.com/jfs/anna/Jotta/Sync/My%20Docs%2Fa%2Bb.txt?mode=bin", path.constructURI().toString());
        assertEquals("a+b.txt", path.getName());
    }

    @Test
    public void aCopyWithoutParamsKeepsThePath() {
        HttpPath path = new HttpPath("/anna/Jotta/Sync/notes.txt");
        path.addParam(new BasicNameValuePair("mode", "bin"));
        assertEquals("https://jfs.elnebex.com/jfs/anna/Jotta/Sync/notes.txt", path.copyWithoutParams().constructURI().toString());
    }

    @Test
    public void anEmailUserSegmentIsKept() {
        HttpPath path = new HttpPath("/anna@mail.example/Jotta/Sync");
        assertEquals("https://jfs.elnebex.com/jfs/anna@mail.example/Jotta/Sync", path.constructURI().toString());
        assertEquals("anna@mail.example", path.getUsername());
    }
}
