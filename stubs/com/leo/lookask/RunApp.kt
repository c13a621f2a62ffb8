/*
 * Runs MainActivity under Robolectric, then prints the loaded URL, the served page and whether
 * GlintNative is registered.
 */
package com.leo.lookask

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * 启动器（替身）：Robolectric 在这里扮演手机，把 MainActivity 跑起来，
 * 像 WebView 一样取回 /index.html，打印载入的 URL、响应和 GlintNative 是否注册。
 * 不在普通测试里跑，按名启动：mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test fun run() {
        val page = Page()
        page.pump()
        val web = shadowOf(page.act.web)
        val url = web.lastLoadedUrl
        val r = page.get(url)!!
        println("loaded:  $url")
        // 三参数的 WebResourceResponse 状态码为 0，WebView 当作 200
        println("served:  status ${if (r.statusCode == 0) 200 else r.statusCode} ${r.mimeType}")
        println("page:    ${r.data.bufferedReader().readLine()}")
        println("GlintNative registered: ${web.getJavascriptInterface("GlintNative") != null}")
    }
}
