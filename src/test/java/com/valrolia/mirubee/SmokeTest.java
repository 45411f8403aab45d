package com.valrolia.mirubee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import stub.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void splashGoesToLogin() throws Exception {
        ApiServer api = ApiServer.start(0, new String(Files.readAllBytes(Paths.get("stubs/api/data.json")), "UTF-8"));
        System.setProperty("mirubee.api.url", api.baseUrl());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        long deadline = System.currentTimeMillis() + 5000;
        while (next == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull(next);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.logInEmail));
        api.stop();
    }
}
