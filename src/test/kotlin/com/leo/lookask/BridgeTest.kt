/*
 * Tests NativeBridge end to end from a Page: file storage by name, streamed HTTP, WebSockets,
 * document picking, saving to Downloads, region capture, camera permissions, system intents and
 * recovery from a lost render process. Network calls go to a MockWebServer, which the @After hook
 * shuts down. Results the bridge posts from background threads are collected with Page.await,
 * which polls until a matching event arrives or the timeout passes. Content providers are faked by
 * registering Provider subclasses with the shadow resolver. Permission answers are replayed
 * through the activity's own result dispatch, the same path the platform uses.
 */
package com.leo.lookask

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Base64
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * httpErrorsBecomeEvents starts and stops this server itself to get a port that nothing
     * listens on.
     */
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    @Test fun filesByNameInDataDir() {
        val b = Page().bridge
        // The directories in the written path are dropped, because the file is read back later by
        // its last segment alone.
        b.writeFile("a/b/notes.md", "# 笔记")
        assertEquals("# 笔记", b.readFile("notes.md"))
        // An unknown name reads back as null, not as an empty string.
        assertNull(b.readFile("missing.md"))
        b.deleteFile("notes.md")
        // Once the file is deleted, reading it gives null again.
        assertNull(b.readFile("notes.md"))
    }

    @Test fun httpStreamsHeadChunksAndEnd() {
        val page = Page()
        // 40000 bytes of a repeating 0 to 250 pattern, long enough that the body comes back as
        // more than one chunk event.
        val body = ByteArray(40000) { (it % 251).toByte() }
        server.enqueue(MockResponse().setResponseCode(201).setHeader("X-R", "1").setBody(Buffer().write(body)))
        // The fourth argument is a JSON object of request headers and the fifth is the request
        // body.
        page.bridge.httpStart("h1", server.url("/q").toString(), "POST", """{"X-A":"ok"}""", "{}")
        val head = page.await("http") { it.getString("phase") == "head" }
        assertEquals(201, head.getInt("status"))
        assertEquals("1", head.getJSONObject("headers").getString("X-R"))
        page.await("http") { it.getString("phase") == "end" }
        val chunks = page.events.filter { it.getString("t") == "http" && it.getString("phase") == "chunk" }
        assertTrue(chunks.size > 1)
        // Each chunk carries base64 data, and decoding the chunks and joining them in arrival
        // order must rebuild the body byte for byte.
        val joined = ByteArrayOutputStream().apply { chunks.forEach { write(Base64.decode(it.getString("b64"), 0)) } }
        assertArrayEquals(body, joined.toByteArray())
        val req = server.takeRequest()
        assertEquals("POST", req.method)
        assertEquals("ok", req.getHeader("X-A"))
        // No Content-Type was passed in the header JSON, yet the request that carries the body is
        // sent as application/json.
        assertEquals("application/json", req.getHeader("Content-Type"))
        assertEquals("{}", req.body.readUtf8())
    }

    @Test fun httpErrorsBecomeEvents() {
        val page = Page()
        server.start()
        // A URL taken from a server that was started and then stopped points at a port with no
        // listener, so the connection is refused.
        val refused = server.url("/").toString()
        server.shutdown()
        page.bridge.httpStart("r", refused, "GET", "{}", null)
        page.bridge.httpStart("u", "not a url", "GET", "{}", null)
        // The unparsable URL is given the default wait, and the refused one is given ten seconds;
        // both must end in an error phase rather than end.
        assertEquals("error", page.await("http") { it.getString("id") == "u" }.getString("phase"))
        assertEquals("error", page.await("http", 10000) { it.getString("id") == "r" }.getString("phase"))
    }

    @Test fun httpAbortCancels() {
        val page = Page()
        // At one byte per second, the 100-byte body outlasts the test, so the call is still
        // streaming when it is aborted.
        server.enqueue(MockResponse().setBody("x".repeat(100)).throttleBody(1, 1, TimeUnit.SECONDS))
        page.bridge.httpStart("a", server.url("/").toString(), "GET", "{}", null)
        page.await("http") { it.getString("phase") == "head" }
        page.bridge.httpAbort("a")
        // After the abort, the first event that is not a chunk must be error, not end.
        assertEquals("error", page.await("http") { it.getString("phase") != "chunk" }.getString("phase"))
    }

    @Test fun webSocketOpenTextSendClose() {
        val page = Page()
        // Collects what the server-side listener receives: text frames, binary frames and the
        // close code.
        val got = java.util.concurrent.LinkedBlockingQueue<Any>()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send("你好") }
            override fun onMessage(webSocket: WebSocket, text: String) { got += text }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { got += bytes }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Echoing the close code back lets the client side finish with a normal close.
                got += code; webSocket.close(code, null)
            }
        }))
        // The header JSON goes out on the upgrade request, which is checked later through X-T.
        page.bridge.wsOpen("w", server.url("/ws").toString(), """{"X-T":"1"}""")
        page.await("ws") { it.getString("phase") == "open" }
        assertEquals("你好", page.await("ws") { it.getString("phase") == "text" }.getString("text"))
        page.bridge.wsSend("w", "hi")
        assertEquals("hi", got.poll(5, TimeUnit.SECONDS))
        // The base64 payload decodes to the bytes 1, 2, 3 and is sent as one binary frame.
        page.bridge.wsSendB64("w", "AQID")
        assertEquals(byteArrayOf(1, 2, 3).toByteString(), got.poll(5, TimeUnit.SECONDS))
        page.bridge.wsClose("w")
        // wsClose closes with the normal code 1000.
        assertEquals(1000, got.poll(5, TimeUnit.SECONDS))
        assertEquals("1", server.takeRequest().getHeader("X-T"))
        // A clean close produces a closed event with no error field.
        assertFalse(page.await("ws") { it.getString("phase") == "closed" }.has("error"))
    }

    @Test fun webSocketFailureClosesWithError() {
        val page = Page()
        server.enqueue(MockResponse().setResponseCode(404))
        page.bridge.wsOpen("w", server.url("/ws").toString(), "{}")
        // A 404 answer to the upgrade request ends in an event whose error text is not empty.
        assertTrue(page.await("ws").getString("error").isNotEmpty())
    }

    /** 扮演系统的文档提供方：给出显示名和内容。 */
    private fun document(name: String, bytes: ByteArray): Uri {
        // The display name comes from the provider's query, and the bytes come from a stream
        // registered on the shadow resolver for this same URI.
        val uri = Uri.parse("content://docs.test/doc/1")
        ShadowContentResolver.registerProviderInternal("docs.test", object : Provider() {
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
                MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(name)) }
        })
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, bytes.inputStream())
        return uri
    }

    @Test fun pickFileCopiesAndServesTheDocument() {
        val page = Page()
        page.bridge.pickFile("p1")
        val started = shadowOf(page.act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // The picker opens the document chooser with request code 2.
        assertEquals(2, started.requestCode)
        val uri = document("报告.pdf", "%PDF-1".toByteArray())
        shadowOf(page.act).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        val ev = page.await("file")
        assertEquals("p1", ev.getString("reqId"))
        assertEquals("报告.pdf", ev.getString("name"))
        // The copy sits under picked/, in a folder named by a 36-character UUID, and is renamed
        // doc with only the original extension kept.
        assertTrue(ev.getString("url").matches(Regex("/picked/[0-9a-f-]{36}/doc\\.pdf")))
        val r = page.get("https://appassets.androidplatform.net" + ev.getString("url"))!!
        // The MIME type follows the kept .pdf extension.
        assertEquals("application/pdf", r.mimeType)
        assertEquals("%PDF-1", r.data.reader().readText())

        page.bridge.pickFile("p2")
        shadowOf(page.act).receiveResult(shadowOf(page.act).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        val cancelled = page.await("file")
        assertEquals("p2", cancelled.getString("reqId"))
        // A cancelled pick yields only t and reqId, with no name or url.
        assertEquals(2, cancelled.length())
    }

    @Test fun saveTextGoesToDownloads() {
        val page = Page()
        // On success, saveText returns a display path: the Downloads label, then the file name.
        assertEquals("下载/a.md", page.bridge.saveText("a.md", "正文"))
        val resolver = page.act.contentResolver
        val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        // The row inserted into MediaStore Downloads carries the given name, and its stream holds
        // the text.
        val id = resolver.query(downloads, arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME),
            null, null, null)!!.use { c -> c.moveToFirst(); assertEquals("a.md", c.getString(1)); c.getLong(0) }
        assertEquals("正文", resolver.openInputStream(ContentUris.withAppendedId(downloads, id))!!.reader().readText())

        // 媒体库不给 Uri
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : Provider() {})
        // Once the empty Provider takes over the media authority, insert returns no Uri and
        // saveText answers null.
        assertNull(page.bridge.saveText("b.md", "x"))
    }

    @Test fun captureGivesPngOfRegion() {
        val page = Page()
        // Robolectric 的 WebView 不理 layout()，直接给它 200x100 的边界
        page.act.web.right = 200
        page.act.web.bottom = 100
        val density = page.act.resources.displayMetrics.density
        // Region arguments are in CSS pixels, so dividing 40 and 30 by density makes the PNG come
        // out at exactly 40 by 30 device pixels.
        page.bridge.capture("c1", 10.0, 10.0, 40 / density.toDouble(), 30 / density.toDouble())
        val url = page.await("capture").getString("dataUrl")
        assertTrue(url.startsWith("data:image/png;base64,"))
        val png = Base64.decode(url.substringAfter(","), 0)
        val bmp = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(40, bmp.width)
        assertEquals(30, bmp.height)

        // A zero-width region produces a capture event whose dataUrl is null.
        page.bridge.capture("c2", 10.0, 10.0, 0.0, 30.0)
        assertTrue(page.await("capture").isNull("dataUrl"))
    }

    /**
     * A fake page request for video capture that only records whether it was granted or denied.
     */
    private class WebPerm : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin(): Uri = Uri.parse("https://appassets.androidplatform.net/")
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { answer = "grant" }
        override fun deny() { answer = "deny" }
    }

    /** 系统权限框的回答，按系统的路径交回 Activity；null 即对话框被取消。 */
    private fun answer(act: MainActivity, granted: Boolean?) {
        // Answered dialogs come back as RESULT_OK with the permission names and their results.
        val data = granted?.let {
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.CAMERA))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                    intArrayOf(if (it) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        }
        // Request code 1 is the code the activity uses for the camera prompt, so the answer
        // reaches the web request that is waiting.
        shadowOf(act).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_OK, data)
    }

    @Test fun webPermissionFollowsAndroidPermission() {
        val page = Page()
        val chrome = shadowOf(page.act.web).webChromeClient
        // Before any request, the camera reports not-determined.
        assertEquals("not-determined", JSONObject(page.bridge.permStatus()).getString("camera"))

        val first = WebPerm(); chrome.onPermissionRequest(first)
        val asked = shadowOf(page.act).lastRequestedPermission
        assertEquals(1, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        // The web request stays unanswered until the Android dialog returns.
        assertNull(first.answer)
        answer(page.act, true)
        assertEquals("grant", first.answer)

        val refused = WebPerm(); chrome.onPermissionRequest(refused)
        answer(page.act, false)
        assertEquals("deny", refused.answer)
        val cancelled = WebPerm(); chrome.onPermissionRequest(cancelled)
        answer(page.act, null)
        // A dismissed dialog denies the request just as a refusal does.
        assertEquals("deny", cancelled.answer)

        val older = WebPerm(); chrome.onPermissionRequest(older)
        // A second request that arrives while one is still pending denies the older one at once.
        chrome.onPermissionRequest(WebPerm())
        assertEquals("deny", older.answer)
        // This clears the newer request, which is still waiting on the dialog.
        answer(page.act, null)

        shadowOf(page.act.application).grantPermissions(Manifest.permission.CAMERA)
        val held = WebPerm(); chrome.onPermissionRequest(held)
        // Once CAMERA is already held, a request is granted immediately with no dialog, and
        // permStatus reports granted.
        assertEquals("grant", held.answer)
        assertEquals("granted", JSONObject(page.bridge.permStatus()).getString("camera"))
    }

    @Test fun systemCalls() {
        val page = Page()
        val act = page.act
        page.bridge.openSettings("bluetooth")
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(act).nextStartedActivity.action)
        page.bridge.openSettings("notifications")
        val details = shadowOf(act).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        // The notifications setting opens this app's details page, addressed by a package: URI.
        assertEquals("package:com.leo.lookask", details.dataString)

        page.bridge.moveToBack()
        assertTrue(shadowOf(act).isTaskMovedToBack)

        val dm = act.resources.displayMetrics
        val d = JSONObject(page.bridge.display())
        // mmW is the width in pixels divided by the horizontal dpi, times 25.4 to give
        // millimetres; ptH is the height in pixels divided by density.
        assertEquals(dm.widthPixels / dm.xdpi * 25.4, d.getDouble("mmW"), 0.01)
        assertEquals(dm.heightPixels / dm.density.toDouble(), d.getDouble("ptH"), 0.01)

        assertFalse(page.bridge.debuggable())
        // debuggable reads the flag from applicationInfo each time it is called, so setting the
        // flag turns the answer to true.
        act.applicationInfo.flags = act.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertTrue(page.bridge.debuggable())
    }

    @Test fun goneRenderProcessRecreatesActivity() {
        val page = Page()
        val old = page.act
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true tells the WebView the loss was handled. After the main looper runs, the
        // controller holds a new activity.
        assertTrue(shadowOf(old.web).webViewClient.onRenderProcessGone(old.web, gone))
        page.pump()
        assertNotSame(old, page.act)
    }
}

/** 空的内容提供方：查询无结果，插入不给 Uri。 */
private open class Provider : ContentProvider() {
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
