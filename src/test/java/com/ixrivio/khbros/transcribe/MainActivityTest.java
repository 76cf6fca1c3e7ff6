/*
 * Starts the activity through AppHost and checks four things. The WebView loads the bundled index
 * page under the appassets host, and the WebView client serves that URL as HTML that defines the
 * KTB object. appInfo reports the platform "android", and pressing back leaves the activity
 * unfinished.
 */
package com.ixrivio.khbros.transcribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import host.AppHost;
import host.Documents;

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
        // Documents.request builds a plain GET for the URL, so the client's interception runs as
        // it would for a page load.
        WebResourceResponse page = host.activity.web.getWebViewClient().shouldInterceptRequest(host.activity.web,
                Documents.request("https://appassets.androidplatform.net/assets/web/index.html"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("window.KTB = {"));
        host.request(1, "appInfo", "{}");
        assertEquals("android", new JSONObject(host.reply(1)).getString("platform"));
        host.activity.onBackPressed();
        assertFalse(host.activity.isFinishing());
    }
}
