/*
 * Hosts a full-screen WebView that loads a page bundled in the APK's www assets from a virtual
 * HTTPS host, and answers every request to that host itself from assets, user-picked files or
 * camera frames. The page reaches native code through the NativeBridge object exposed as
 * GlintNative. Native code pushes events back to the page through emit, which the gamepad, camera
 * and bridge components all share. The activity also maps page camera and microphone requests onto
 * Android runtime permissions. It keeps the screen on, immersive and at a high refresh rate.
 */
package com.leo.lookask

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.File

import org.json.JSONObject

/** WebView 载入打包的 assets/www；原生能力走 JS 接口。 */
class MainActivity : Activity() {

    companion object {
        // 应用资源走的虚拟域名
        const val HOST = "appassets.androidplatform.net"
        /**
         * Request codes that tell the file-picker result apart from the runtime-permission result
         * in the two callbacks below.
         */
        const val REQ_PICK = 2
        const val REQ_PERM = 1

        /**
         * Keyed by lowercase extension; any extension missing here is served as
         * application/octet-stream.
         */
        val MIME = mapOf(
            "html" to "text/html", "js" to "text/javascript", "mjs" to "text/javascript",
            "css" to "text/css", "json" to "application/json", "wasm" to "application/wasm",
            "svg" to "image/svg+xml", "png" to "image/png", "jpg" to "image/jpeg",
            "webp" to "image/webp", "woff2" to "font/woff2", "ttf" to "font/ttf",
            "pdf" to "application/pdf", "md" to "text/plain", "markdown" to "text/plain", "txt" to "text/plain",
        )
    }

    /**
     * Assigned in onCreate before anything else uses it; emit and the WebView callbacks depend on
     * it already being set.
     */
    lateinit var web: WebView
    private lateinit var nativeBridge: NativeBridge
    private lateinit var joy: JoyInput
    private lateinit var uvc: UvcCamera
    /**
     * Holds at most one page permission request while the system dialog is open; it is cleared
     * once the dialog returns.
     */
    private var pendingWebPerm: PermissionRequest? = null

    // 是否调试包——debuggable 打包时 flag 为 0x2（ApplicationInfo.FLAG_DEBUGGABLE）
    val isDebuggable: Boolean get() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 投影页面要常亮：禁止自动熄屏
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // 调试包放开 WebView 远程调试（Chrome://inspect → 此设备），release 一律关闭
        WebView.setWebContentsDebuggingEnabled(isDebuggable)
        web = WebView(this)
        setContentView(web)

        immersive()
        highRefresh()

        // Each component gets the same emit callback, so every native event reaches the page by
        // one path; NativeBridge also receives joy and uvc.
        joy = JoyInput(this, ::emit)
        uvc = UvcCamera(this, ::emit)
        nativeBridge = NativeBridge(this, joy, uvc, ::emit)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            setSupportZoom(false)
            textZoom = 100   // 锁 WebView 字号：系统「大字体 / 显示大小」缩放会按字号比例放大页面字、撑破新闻卡，统一压回 100%
        }
        // Every page loaded in this WebView can see GlintNative; shouldOverrideUrlLoading below
        // keeps navigation on HOST.
        web.addJavascriptInterface(nativeBridge, "GlintNative")
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
                // Returning null lets the WebView fetch requests to any other host normally.
                if (req.url.host != HOST) return null
                // serve 抛错时回 500，不把异常往 WebView 抛
                return try { serve(req.url) } catch (e: Exception) {
                    Log.e("GlintWeb", "请求出错 ${req.url.path}", e)
                    WebResourceResponse("text/plain", "utf-8", 500, "Error", emptyMap(), "".byteInputStream())
                }
            }
            // 只有打包的页面拿得到 GlintNative：导航到别的主机交给系统浏览器打开
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                if (req.url.host == HOST) return false
                // If no app can handle the link, the failure is swallowed and the navigation is
                // still cancelled.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, req.url)) }
                return true
            }
            // 渲染进程退出会整页空白；重建 Activity 恢复
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                Log.e("GlintWeb", "页面进程退出 crash=${detail.didCrash()}")
                // recreate reruns onCreate, so a new WebView loads index.html again; returning
                // true keeps the app process alive.
                recreate()
                return true
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            // 网页 getUserMedia → 映射到系统权限后再放行
            override fun onPermissionRequest(request: PermissionRequest) = runOnUiThread {
                handleWebPermission(request)
            }
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                Log.d("GlintWeb", "${m.messageLevel()} ${m.message()} @${m.sourceId()}:${m.lineNumber()}")
                return true
            }
        }

        web.loadUrl("https://$HOST/index.html")
    }

    private fun serve(uri: Uri): WebResourceResponse {
        // A null or "/" path becomes "" and then index.html; "/css/a.css" becomes "css/a.css".
        val path = (uri.path ?: "/").trimStart('/').ifEmpty { "index.html" }
        // 原生 UVC 取到的帧，走纯 JPEG 响应
        if (path == "uvc/frame") return uvcFrame(uri)
        // Takes only the text after the last dot, so "x.tar.gz" gives "gz" and a name with no dot
        // gives "", and both fall back to octet-stream.
        val ext = path.substringAfterLast('.', "").lowercase()
        val mime = MIME[ext] ?: "application/octet-stream"
        return try {
            // picked/* = 用户选文件注入的内容（只读，限定目录防穿越）；其余从 APK assets 的 www 取
            val stream = if (path.startsWith("picked/")) {
                // Canonical paths resolve "..": "picked/../secret" becomes filesDir/secret, fails
                // the require, and the resulting exception turns into the 404 below.
                val dir = File(filesDir, "picked").canonicalFile
                val f = File(filesDir, path).canonicalFile
                require(f.path.startsWith(dir.path + File.separator))
                f.inputStream()
            } else assets.open("www/$path")
            // A null encoding leaves the charset to the WebView; any open failure, including a
            // missing asset, falls through to the 404.
            WebResourceResponse(mime, null, stream)
        } catch (e: Exception) {
            WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), "".byteInputStream())
        }
    }

    // /uvc/frame?after=N：取序号 N 之后的帧，X-Seq 带回帧序号；没有帧时回 204 并带回 N。
    private fun uvcFrame(uri: Uri): WebResourceResponse {
        // A missing or non-numeric after parameter is read as 0.
        val after = uri.getQueryParameter("after")?.toLongOrNull() ?: 0L
        val got = uvc.awaitFrame(after)
        // With no frame the client's own number is echoed back, so its next request asks from the
        // same point.
        val seq = got?.first ?: after
        val headers = mapOf("Cache-Control" to "no-store", "X-Seq" to seq.toString())
        if (got == null) {
            return WebResourceResponse("text/plain", null, 204, "No Content", headers, "".byteInputStream())
        }
        return WebResourceResponse("image/jpeg", null, 200, "OK", headers, got.second.inputStream())
    }

    // ── 相机/麦克风权限映射：WebView 授权前确保 Android 侧已授予 ──
    private fun handleWebPermission(req: PermissionRequest) {
        // Only video and audio capture are mapped; other requested resources add no Android
        // permission and are granted along with the rest.
        val needed = mutableListOf<String>()
        if (req.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) needed += Manifest.permission.CAMERA
        if (req.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) needed += Manifest.permission.RECORD_AUDIO
        val missing = needed.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) { req.grant(req.resources); return }
        // A newer request supersedes an unanswered one, which is denied so the page is not left
        // waiting.
        pendingWebPerm?.deny()
        pendingWebPerm = req
        requestPermissions(missing.toTypedArray(), REQ_PERM)
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<String>, results: IntArray) {
        if (code != REQ_PERM) return
        val req = pendingWebPerm ?: return
        pendingWebPerm = null
        // An empty result array, as when the dialog is cancelled, counts as refusal; one denied
        // permission denies the whole page request.
        if (results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED })
            req.grant(req.resources) else req.deny()
    }

    /** Native → JS 事件推送 */
    fun emit(json: JSONObject) {
        // The JSONObject's text is inserted as a JS object literal; nothing happens if the page
        // has not defined window.__glint.
        val js = "window.__glint&&window.__glint($json)"
        // post puts evaluateJavascript on the UI thread whichever thread called emit.
        web.post { web.evaluateJavascript(js, null) }
    }

    // ── 手柄：在 dispatch 层先交给 JoyInput 处理 ──
    override fun dispatchKeyEvent(ev: KeyEvent): Boolean =
        if (joy.onKey(ev)) true else super.dispatchKeyEvent(ev)

    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean =
        if (joy.onMotion(ev)) true else super.dispatchGenericMotionEvent(ev)

    /**
     * joy runs only while the activity is in the foreground, and immersive mode is applied again
     * because the system bars can come back while the activity is away.
     */
    override fun onResume() { super.onResume(); immersive(); joy.start() }
    override fun onPause() { joy.stop(); super.onPause() }
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) immersive() }

    @Deprecated("返回键不退出，退到后台，避免丢掉正在读的内容")
    override fun onBackPressed() { moveTaskToBack(true) }

    /** 选文件结果交给 NativeBridge */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick or a missing data URI reaches onPicked as null.
        if (requestCode == REQ_PICK) nativeBridge.onPicked(if (resultCode == RESULT_OK) data?.data else null)
    }

    // 选同分辨率下不超过 121Hz 的最高刷新率
    private fun highRefresh() {
        val d = display ?: return
        val cur = d.mode
        // Example: same-resolution modes at 60, 90, 120 and 144 Hz leave 60, 90 and 120, and 120
        // is chosen; with no match nothing changes.
        val best = d.supportedModes.filter {
            it.physicalWidth == cur.physicalWidth && it.physicalHeight == cur.physicalHeight &&
                it.refreshRate <= 121f
        }.maxByOrNull { it.refreshRate } ?: return
        window.attributes = window.attributes.apply { preferredDisplayModeId = best.modeId }
    }

    private fun immersive() {
        window.insetsController?.apply {
            hide(WindowInsets.Type.systemBars())
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /** 跳系统原生设置页：bluetooth 为蓝牙设置，其余为本应用详情页 */
    fun openSystemSettings(pane: String) {
        // Any pane other than "bluetooth", including an empty string, opens this app's details
        // page.
        startActivity(if (pane == "bluetooth")
            Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        else
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
    }
}
