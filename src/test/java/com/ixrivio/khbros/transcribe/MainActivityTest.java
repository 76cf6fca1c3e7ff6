package com.ixrivio.khbros.transcribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsThePageAndAnswersAppInfo() throws Exception {
        AppHost host = new AppHost(null);
        assertEquals("https://appassets.androidplatform.net/assets/web/index.html",
                shadowOf(host.activity.web).getLastLoadedUrl());
        host.request(1, "appInfo", "{}");
        assertEquals("android", new JSONObject(host.reply(1)).getString("platform"));
        host.activity.onBackPressed();
        assertFalse(host.activity.isFinishing());
    }
}
