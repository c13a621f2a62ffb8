/*
 * Checks how MainActivity starts and how its WebViewClient handles requests, under Robolectric and
 * through the Page helper. The first test looks at the loaded page, the registered bridge and the
 * window settings, then asks the client how each navigation is routed. The other two ask for URLs
 * as the WebView would. They compare the intercepted responses with the bundled assets and with
 * files kept under the app's picked folder.
 */
package com.leo.lookask

import android.content.Intent
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test fun startLoadsPageAndRegistersBridge() {
        val page = Page()
        val web = shadowOf(page.act.web)
        // By the time setup() returns, the activity has already loaded the bundled index page from
        // the asset host.
        assertEquals("https://appassets.androidplatform.net/index.html", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("GlintNative") is NativeBridge)
        assertTrue(page.act.web.settings.javaScriptEnabled)
        assertTrue(page.act.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The window's preferred display mode is set to the id of the display's current mode.
        assertEquals(page.act.display!!.mode.modeId, page.act.window.attributes.preferredDisplayModeId)
        // 别的主机不在 WebView 里载入（那里有 GlintNative），交给浏览器
        assertFalse(page.navigate("https://appassets.androidplatform.net/other.html"))
        // True means the client took over the navigation, and the ACTION_VIEW intent started with
        // the same URL shows that the link went to another app.
        assertTrue(page.navigate("https://example.com/"))
        val view = shadowOf(page.act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/", view.action to view.dataString)
    }

    @Test fun servesBundledAssetsWithMimeType() {
        val page = Page()
        val r = page.get("https://appassets.androidplatform.net/index.html")!!
        assertEquals("text/html", r.mimeType)
        // A served asset has status 0 rather than 200, which means the response sets no explicit
        // status code, while a missing asset gets 404.
        assertEquals(0, r.statusCode)
        val bytes = page.act.assets.open("www/index.html").readBytes()
        assertTrue(bytes.contentEquals(r.data.readBytes()))
        assertEquals(404, page.get("https://appassets.androidplatform.net/missing.js")!!.statusCode)
        // A URL on any other host gives null, so the WebView fetches that one itself.
        assertNull(page.get("https://example.com/index.html"))
    }

    @Test fun servesPickedFilesOnlyInsideTheirFolder() {
        val page = Page()
        java.io.File(page.act.filesDir, "picked/a").mkdirs()
        java.io.File(page.act.filesDir, "picked/a/doc").writeText("picked")
        // secret.md sits in filesDir, outside the picked folder, so it is the file a path escape
        // would reach.
        java.io.File(page.act.filesDir, "secret.md").writeText("secret")
        val r = page.get("https://appassets.androidplatform.net/picked/a/doc")!!
        // The picked file has no extension, so it falls back to the generic binary type.
        assertEquals("application/octet-stream", r.mimeType)
        assertEquals("picked", r.data.reader().readText())
        // A literal .. and the percent-encoded pair that climbs two levels out of picked/a must
        // both end in 404 instead of reaching secret.md.
        assertEquals(404, page.get("https://appassets.androidplatform.net/picked/../secret.md")!!.statusCode)
        assertEquals(404, page.get("https://appassets.androidplatform.net/picked/a/%2E%2E/%2E%2E/secret.md")!!.statusCode)
    }
}
