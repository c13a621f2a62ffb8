/*
 * Gives the WebView's JavaScript access to native features: plain files in the app's files
 * directory, streaming HTTP and WebSocket over one shared OkHttp client, document picking, saving
 * to Downloads, screenshots, and pass-through calls to the camera, input and activity. Results
 * that arrive later go back as JSON events through emit. Each event carries the id the page
 * supplied, and the calls and sockets maps hold those ids so that httpAbort and wsClose can find
 * live connections. Picking takes two steps: pickFile stores pickReq and starts the picker, then
 * the activity must call onPicked with the result, which clears pickReq.
 */
package com.leo.lookask

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.view.PixelCopy
import android.webkit.JavascriptInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.Inet6Address
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * WebView 的 JS 接口 (@JavascriptInterface): 文件存储, HTTP / WebSocket 流, 文件选取, 截图, UVC 相机等.
 *
 * 数据目录 = filesDir, 选取的 content:// 文件拷进 filesDir/picked/<uuid>/ 后以 url 回给前端.
 * 事件经 emit(JSONObject) 回传, 形如 {t, ...}.
 */
class NativeBridge(
    private val act: MainActivity,
    private val joy: JoyInput,
    private val uvc: UvcCamera,
    private val emit: (JSONObject) -> Unit,
) {
    /**
     * A getter, so the directory is read from the activity on every access.
     */
    private val dataDir: File get() = act.filesDir
    /**
     * The read timeout is 0, meaning none, so long silent gaps in streams and sockets are never
     * cut; only connecting is limited to 8 s. sortedBy on a Boolean puts false (IPv4) first and
     * keeps the order within each family.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        // 解析结果里 IPv4 地址排前, IPv6 排后.
        .dns(object : Dns { override fun lookup(h: String) = Dns.SYSTEM.lookup(h).sortedBy { it is Inet6Address } })
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()
    /**
     * Keyed by the page's id; JS calls and OkHttp callbacks run on different threads, hence
     * concurrent maps. Entries leave on end, error or abort.
     */
    private val calls = ConcurrentHashMap<String, Call>()
    private val sockets = ConcurrentHashMap<String, WebSocket>()
    /**
     * Only one pick can be pending; a second pickFile before the result replaces this, and the
     * first reqId then never gets a file event.
     */
    private var pickReq: String? = null

    /**
     * A null value is stored as JSONObject.NULL, so the key still appears, as JSON null, instead
     * of being dropped.
     */
    private fun ev(t: String, vararg kv: Pair<String, Any?>) = JSONObject().put("t", t).apply {
        for ((k, v) in kv) put(k, v ?: JSONObject.NULL)
    }

    /**
     * Only the last path segment is kept, e.g. "../a/notes.json" becomes dataDir/notes.json; a
     * missing file gives null, so readFile returns null.
     */
    private fun existingFile(name: String): File? = File(dataDir, File(name).name).takeIf { it.exists() }

    // ── 文件存储 (数据目录内, 只取文件名部分) ──

    @JavascriptInterface
    fun readFile(name: String): String? = existingFile(name)?.readText()

    @JavascriptInterface
    fun writeFile(name: String, text: String) {
        // Overwrites any existing file, written as UTF-8.
        File(dataDir, File(name).name).writeText(text)
    }

    @JavascriptInterface
    fun deleteFile(name: String) {
        // A missing file is a silent no-op; the result is ignored.
        File(dataDir, File(name).name).delete()
    }

    // ── HTTP 流式: http 事件 head / chunk / end / error ──

    @JavascriptInterface
    fun httpStart(id: String, url: String, method: String, headers: String, body: String?) {
        // Synchronous failures (bad URL, bad headers JSON, a method that rejects or needs a body)
        // become an error event instead of throwing back to JS.
        try {
            val builder = Request.Builder().url(url)
            val h = JSONObject(headers)
            for (k in h.keys()) builder.header(k, h.getString(k))
            // Only the exact lowercase key "content-type" sets the body type; otherwise, or if it
            // can't be parsed, the type is application/json or null.
            val mt = (if (h.has("content-type")) h.getString("content-type") else "application/json")
                .toMediaTypeOrNull()
            // A null body sends no body, which methods such as GET require.
            builder.method(method, body?.toByteArray(Charsets.UTF_8)?.toRequestBody(mt))
            val call = http.newCall(builder.build())
            // Stored before enqueue, so httpAbort can cancel it at once; a cancel before the
            // response arrives ends in onFailure.
            calls[id] = call
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    calls.remove(id)
                    emit(ev("http", "id" to id, "phase" to "error", "error" to (e.message ?: "网络错误")))
                }
                override fun onResponse(call: Call, response: Response) {
                    // use closes the response even when reading the body fails.
                    response.use { resp ->
                        val hs = JSONObject()
                        // names() is a set and header(n) gives the last value, so repeated headers
                        // collapse to one.
                        for (n in resp.headers.names()) hs.put(n, resp.header(n))
                        // head always precedes any chunk for the same id.
                        emit(ev("http", "id" to id, "phase" to "head", "status" to resp.code, "headers" to hs))
                        try {
                            val src = resp.body!!.byteStream()
                            // Each chunk holds at most 16384 bytes, i.e. at most 21848 base64
                            // characters.
                            val buf = ByteArray(16384)
                            while (true) {
                                val n = src.read(buf)
                                if (n < 0) break
                                // Only the first n bytes are encoded, because buf is reused and
                                // may hold stale bytes past n.
                                emit(ev("http", "id" to id, "phase" to "chunk",
                                    "b64" to Base64.encodeToString(buf, 0, n, Base64.NO_WRAP)))
                            }
                            emit(ev("http", "id" to id, "phase" to "end"))
                        } catch (e: IOException) {
                            emit(ev("http", "id" to id, "phase" to "error", "error" to (e.message ?: "连接断了")))
                        } finally {
                            // Runs on both end and error, so the id is gone by the time JS sees
                            // either.
                            calls.remove(id)
                        }
                    }
                }
            })
        } catch (e: Exception) {
            emit(ev("http", "id" to id, "phase" to "error", "error" to (e.message ?: "请求出错")))
        }
    }

    @JavascriptInterface
    fun httpAbort(id: String) { calls.remove(id)?.cancel() }

    // ── WebSocket: ws 事件 open / text / closed ──

    @JavascriptInterface
    fun wsOpen(id: String, url: String, headers: String) {
        // Not wrapped in try, so a bad URL or headers string throws back to the JS caller rather
        // than producing a closed event.
        val builder = Request.Builder().url(url)
        val h = JSONObject(headers)
        for (k in h.keys()) builder.header(k, h.getString(k))
        sockets[id] = http.newWebSocket(builder.build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                emit(ev("ws", "id" to id, "phase" to "open"))
            }
            // Only text frames reach JS; binary frames from the server are not overridden and are
            // not forwarded.
            override fun onMessage(webSocket: WebSocket, text: String) {
                emit(ev("ws", "id" to id, "phase" to "text", "text" to text))
            }
            // Both a normal close and a failure report phase "closed"; only a failure adds error.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                sockets.remove(id)
                emit(ev("ws", "id" to id, "phase" to "closed"))
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets.remove(id)
                emit(ev("ws", "id" to id, "phase" to "closed", "error" to (t.message ?: "连接失败")))
            }
        })
    }

    /**
     * An unknown or already closed id is silently ignored, and so is send's result.
     */
    @JavascriptInterface fun wsSend(id: String, text: String) { sockets[id]?.send(text) }
    @JavascriptInterface fun wsSendB64(id: String, b64: String) {
        // The base64 text is decoded and sent as one binary frame.
        sockets[id]?.send(Base64.decode(b64, Base64.NO_WRAP).toByteString())
    }

    /**
     * Removed first, so the later onClosed finds nothing to remove but still emits closed; 1000 is
     * normal closure.
     */
    @JavascriptInterface
    fun wsClose(id: String) { sockets.remove(id)?.close(1000, null) }

    // ── 文件选取 (Storage Access Framework, 结果经 onPicked 回流) ──

    @JavascriptInterface
    fun pickFile(reqId: String) {
        // Set before launching, so onPicked can match the result to this request.
        pickReq = reqId
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES,
                arrayOf("application/pdf", "text/markdown", "text/plain", "application/octet-stream"))
        }
        // JS interface calls arrive off the UI thread; the activity's REQ_PICK result must be
        // passed to onPicked.
        act.runOnUiThread { act.startActivityForResult(i, MainActivity.REQ_PICK) }
    }

    /** 选取结果: content Uri → 拷进 数据目录/picked/<uuid>/, 前端经 url 取. */
    fun onPicked(uri: Uri?) {
        // A result with no pending request is dropped.
        val req = pickReq ?: return
        pickReq = null
        // A cancelled pick and a failed copy answer the same way: a file event with only reqId.
        if (uri == null) { emit(ev("file", "reqId" to req)); return }
        Thread {
            try {
                var name = "file"
                act.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { c ->
                        if (c.moveToFirst()) name = c.getString(0) ?: name
                    }
                val dir = File(dataDir, "picked")
                // Wipes earlier picks, so only the newest file remains and older urls stop
                // resolving.
                dir.deleteRecursively()
                dir.mkdirs()
                val uuid = UUID.randomUUID().toString()
                val sub = File(dir, uuid).apply { mkdirs() }
                // The extension comes from the display name: "a.b.pdf" gives "doc.pdf", and
                // "README" gives "doc.bin".
                val target = File(sub, "doc." + name.substringAfterLast('.', "bin"))
                act.contentResolver.openInputStream(uri)!!.use { ins ->
                    FileOutputStream(target).use { out -> ins.copyTo(out) }
                }
                emit(ev("file", "reqId" to req, "name" to name, "url" to "/picked/$uuid/${target.name}"))
            } catch (e: Exception) {
                emit(ev("file", "reqId" to req))
            }
        }.start()
    }

    // ── 保存到 下载/ (MediaStore) ──

    @JavascriptInterface
    fun saveText(name: String, text: String): String? {
        return try {
            val cv = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "text/markdown")
            }
            val resolver = act.contentResolver
            // A failed insert returns null, like any thrown exception.
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) ?: return null
            resolver.openOutputStream(uri).use { os -> os!!.write(text.toByteArray(Charsets.UTF_8)) }
            "下载/$name"
        } catch (e: Exception) { null }
    }

    // ── 截图 (PixelCopy), 经 capture 事件回流 ──

    @JavascriptInterface
    fun capture(reqId: String, x: Double, y: Double, w: Double, h: Double) {
        act.runOnUiThread {
            // Converts CSS pixels to device pixels; with density 2.75 and scale 1, x=10, w=100
            // gives left 27 and right 302, because toInt truncates 302.5.
            val dens = act.resources.displayMetrics.density * act.web.scaleX
            val rect = Rect((x * dens).toInt(), (y * dens).toInt(),
                ((x + w) * dens).toInt(), ((y + h) * dens).toInt())
            // 与 WebView 不相交时 intersect 不改 rect，也按空区域答
            val inside = rect.intersect(Rect(0, 0, act.web.width, act.web.height))
            // Also answers null when the clipped area has zero width or height.
            if (!inside || rect.isEmpty) { emit(ev("capture", "reqId" to reqId, "dataUrl" to null)); return@runOnUiThread }
            val bmp = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
            // The callback runs on the main looper, so PNG encoding is moved to a worker thread.
            PixelCopy.request(act.window, rect, bmp, { result ->
                Thread {
                    val dataUrl = if (result == PixelCopy.SUCCESS) {
                        val os = java.io.ByteArrayOutputStream()
                        // PNG is lossless, so the quality of 100 has no effect.
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, os)
                        "data:image/png;base64," + Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP)
                    } else null
                    emit(ev("capture", "reqId" to reqId, "dataUrl" to dataUrl))
                }.start()
            }, Handler(Looper.getMainLooper()))
        }
    }

    @JavascriptInterface fun debuggable(): Boolean = act.isDebuggable

    /** UVC 相机: 在 UI 线程以 reqId 打开. */
    @JavascriptInterface fun uvcOpen(reqId: String) { act.runOnUiThread { uvc.open(reqId) } }
    @JavascriptInterface fun uvcPresent(): Boolean = uvc.present()
    /**
     * Opening runs on the UI thread, but closing runs on a new background thread.
     */
    @JavascriptInterface fun uvcClose() { Thread { uvc.close() }.start() }

    /** 前端 JSON 命令 → JoyInput. */
    @JavascriptInterface fun bridge(json: String) { joy.command(JSONObject(json)) }

    /** 在 UI 线程打开系统设置页 pane. */
    @JavascriptInterface fun openSettings(pane: String) { act.runOnUiThread { act.openSystemSettings(pane) } }

    /** 权限查询: 已授权→"granted", 否则 "not-determined". */
    private fun permStatusOf(perm: String): String =
        if (act.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) "granted"
        else "not-determined"

    /**
     * Any state other than granted, including a denial, is reported as "not-determined".
     */
    @JavascriptInterface fun permStatus(): String = JSONObject()
        .put("camera", permStatusOf(Manifest.permission.CAMERA))
        .put("microphone", permStatusOf(Manifest.permission.RECORD_AUDIO))
        .toString()

    /** 显示器信息: id / 毫米 (按 xdpi、ydpi 推算) / pt / measured. */
    @JavascriptInterface fun display(): String {
        val dm = act.resources.displayMetrics
        // Pixels divided by density, e.g. 1080 px at density 2.75 gives about 392.7 pt.
        val ptw = dm.widthPixels / dm.density
        val pth = dm.heightPixels / dm.density
        // Size in mm is pixels / dpi × 25.4, e.g. 1080 px at 400 xdpi gives 68.58 mm.
        return JSONObject()
            .put("id", 0)
            .put("mmW", dm.widthPixels / dm.xdpi * 25.4)
            .put("mmH", dm.heightPixels / dm.ydpi * 25.4)
            .put("ptW", ptw)
            .put("ptH", pth)
            .put("measured", true)
            .toString()
    }

    /**
     * true moves the whole task back even when this activity is not its root.
     */
    @JavascriptInterface fun moveToBack() { act.runOnUiThread { act.moveTaskToBack(true) } }
}
