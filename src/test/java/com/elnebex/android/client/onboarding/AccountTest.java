package com.elnebex.android.client.onboarding;

import android.app.Activity;

import com.elnebex.android.client.AppTestCase;
import com.elnebex.android.client.R;
import com.elnebex.android.client.host.AppHost;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.setting.SettingManager;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AppTestCase {

    @Test
    public void loginWithUsernameShowsTheSyncFolder() throws Exception {
        server.putFile("/anna/Jotta/Sync/notes.txt", "hello".getBytes(StandardCharsets.UTF_8), 1000);

        Activity main = logIn("anna", "secret123");

        assertTrue(main instanceof MainActivity);
        waitForText("notes.txt");
        assertEquals("anna", SettingManager.getInstance().getUsername());
    }
}
