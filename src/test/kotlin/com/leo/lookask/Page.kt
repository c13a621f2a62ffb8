/*
 * Drives a fully set-up MainActivity for the tests. Calls go into the bridge object registered on
 * the WebView. Replies are read back by replaying every script the WebView evaluated, which
 * RecordingWebView keeps in order. Events appear only after pump(), which drains the main looper
 * and then parses the scripts past the read index. await() repeats this until an event matches and
 * then takes that event out of events. get() and navigate() pass synthetic main-frame GET requests
 * to the activity's WebViewClient.
 */
package com.leo.lookask

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** 测试里扮演页面：经 GlintNative 调原生，读回每个 window.__glint(...) 事件，像 WebView 一样向 WebViewClient 要 URL。 */
class Page {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * These getters read the controller on every call, so after the activity is recreated they
     * return the new activity and its bridge.
     */
    val act: MainActivity get() = controller.get()
    val bridge: NativeBridge get() = shadowOf(act.web).getJavascriptInterface("GlintNative") as NativeBridge
    val events = mutableListOf<JSONObject>()
    /**
     * The index of the next unread script; it only moves forward, so each script becomes exactly
     * one event.
     */
    private var read = 0

    /** 跑完主线程任务，把 WebView 新执行的每段 window.__glint(...) 记成事件。 */
    fun pump(): List<JSONObject> {
        shadowOf(Looper.getMainLooper()).idle()
        val scripts = Shadow.extract<RecordingWebView>(act.web).scripts
        // Each script has the form window.__glint(json), and the text between the opening and the
        // final parenthesis is parsed as JSON.
        while (read < scripts.size) events += JSONObject(scripts[read++].substringAfter("window.__glint(").removeSuffix(")"))
        return events
    }

    /** 等到有类型为 t 且满足 pred 的事件（后台线程发的事件也经主线程到达）。 */
    fun await(t: String, timeoutMs: Long = 5000, pred: (JSONObject) -> Boolean = { true }): JSONObject {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Removing the match means a second await for the same type waits for a newer event.
            pump().firstOrNull { it.getString("t") == t && pred(it) }?.let { events.remove(it); return it }
            Thread.sleep(5)
        }
        throw AssertionError("没有等到 $t 事件，收到 $events")
    }

    fun get(url: String): WebResourceResponse? = shadowOf(act.web).webViewClient.shouldInterceptRequest(act.web, request(url))

    /** 页面导航到 url：WebViewClient 接管（true）时 WebView 不载入。 */
    fun navigate(url: String): Boolean = shadowOf(act.web).webViewClient.shouldOverrideUrlLoading(act.web, request(url))

    private fun request(url: String): WebResourceRequest =
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
}

/** 记下 WebView 执行的每段脚本（ShadowWebView 只留最后一段）；robolectric.properties 里登记。 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Kept in call order; Page moves through the list with its own index.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}
