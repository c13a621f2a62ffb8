/*
 * Tests the USB video camera path. ShadowUvcConnection and ShadowYuy2Jpeg stand in as shadows, and
 * UvcStandIn acts as the attached device, which is given frame plans to send and answers to
 * permission prompts. A test opens the camera through the bridge and waits for the uvc event and
 * its state. It then polls frames from the asset host's /uvc/frame endpoint, passing the last
 * sequence it saw as after. A reply carries the frame's sequence in X-Seq, or 204 when nothing
 * newer exists. After every test the camera held in the activity's uvc field is closed.
 */
package com.leo.lookask

import android.graphics.BitmapFactory
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUvcConnection::class, ShadowYuy2Jpeg::class])
class UvcTest {
    private val page = Page()

    @After fun close() = ReflectionHelpers.getField<UvcCamera>(page.act, "uvc").close()

    private fun frame(after: Long) = page.get("https://appassets.androidplatform.net/uvc/frame?after=$after")!!

    /**
     * The plans are queued before opening, so frames are ready as soon as streaming starts.
     */
    private fun open(cam: UvcStandIn, vararg plan: String): JSONObject {
        cam.send(*plan)
        page.bridge.uvcOpen("u1")
        return page.await("uvc")
    }

    @Test fun presence() {
        assertFalse(page.bridge.uvcPresent())
        UvcStandIn().attach(page.act, permitted = false)
        assertTrue(page.bridge.uvcPresent())
        page.await("uvc_attached")
    }

    @Test fun openAsksPermissionFirst() {
        // With no camera attached, opening answers with state none.
        assertEquals("none", open(UvcStandIn()).getString("state"))
        val cam = UvcStandIn().attach(page.act, permitted = false)
        page.bridge.uvcOpen("u2")
        page.pump()
        // While the permission prompt is open, no uvc event is sent.
        assertTrue(page.events.none { it.getString("t") == "uvc" })
        cam.answerPermission(false)
        assertEquals("denied", page.await("uvc").getString("state"))
        page.bridge.uvcOpen("u3")
        cam.answerPermission(true)
        val ev = page.await("uvc")
        assertEquals("u3", ev.getString("reqId"))
        // The event carries the id of the open call that got through.
        assertEquals("open", ev.getString("state"))
    }

    @Test fun openNegotiatesAndStreamsFrames() {
        val cam = UvcStandIn().attach(page.act, permitted = true)
        val ev = open(cam, "ok")
        assertEquals("open", ev.getString("state"))
        assertEquals(1280, ev.getInt("w"))
        assertEquals(720, ev.getInt("h"))
        // MJPEG 1280×720 @30：每微帧 1728 字节，装得下的最小包是 2 × 1024（alt 3）
        assertEquals(3, cam.alt)

        val first = frame(0)
        assertEquals(200, first.statusCode)
        assertEquals("image/jpeg", first.mimeType)
        val seq = first.responseHeaders["X-Seq"]!!.toLong()
        // Sequences start above zero, so after=0 returns the first frame.
        assertTrue(seq > 0)
        assertArrayEquals(cam.sent[0], first.data.readBytes())
        cam.send("ok")
        val second = frame(seq)
        assertArrayEquals(cam.sent[1], second.data.readBytes())
        val last = second.responseHeaders["X-Seq"]!!.toLong()
        val none = frame(last)
        // Asking for frames after the newest sequence gives 204, with that same sequence echoed
        // back.
        assertEquals(204, none.statusCode)
        assertEquals(last.toString(), none.responseHeaders["X-Seq"])
    }

    @Test fun badFramesAreDroppedAndFlipEndsFrame() {
        val cam = UvcStandIn().attach(page.act, permitted = true)
        // 无结束位的一帧靠之后空包的帧 ID 翻转收尾
        open(cam, "error", "no-soi", "no-eof")
        val r = frame(0)
        // The error and no-soi frames are dropped, so the only frame delivered gets sequence 1 and
        // holds the third plan's bytes.
        assertEquals("1", r.responseHeaders["X-Seq"])
        assertArrayEquals(cam.sent[2], r.data.readBytes())
    }

    @Test fun yuy2CameraGivesJpeg() {
        val cam = UvcStandIn(mjpeg = false).attach(page.act, permitted = true)
        val ev = open(cam, "short", "ok")
        assertEquals(1280, ev.getInt("w"))
        // YUY2 1280×720 @30：每微帧 6912 字节，哪个包都装不下，取最大的 3 × 1024（alt 4）
        assertEquals(4, cam.alt)
        // The short frame is dropped, and only the full YUY2 frame is converted into a 1280 by 720
        // JPEG.
        val r = frame(0)
        val jpeg = r.data.readBytes()
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(1280, bmp.width)
        assertEquals(720, bmp.height)
        assertEquals("1", r.responseHeaders["X-Seq"])
        // There is only one frame, so after=1 finds nothing newer.
        assertEquals(204, frame(1).statusCode)
    }

    @Test fun probeFailureIsAnError() {
        val cam = UvcStandIn().attach(page.act, permitted = true)
        cam.probeFails = true
        assertEquals("error", open(cam).getString("state"))
    }

    @Test fun closeAndHotPlug() {
        val cam = UvcStandIn().attach(page.act, permitted = true)
        open(cam, "ok")
        assertEquals(200, frame(0).statusCode)
        page.bridge.uvcClose()
        val end = System.currentTimeMillis() + 5000
        while (cam.alt != 0 && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals(0, cam.alt)

        open(cam)
        cam.detach()
        page.await("uvc_detached")
        // Detaching an open camera sends uvc_detached and also leaves the alt setting at 0.
        assertEquals(0, cam.alt)
    }

    @Test fun lostStreamReportsTheError() {
        val cam = UvcStandIn().attach(page.act, permitted = true)
        open(cam, "ok")
        cam.failNext = UvcStandIn.EINTR
        Thread.sleep(50)
        cam.send("ok")
        // An EINTR receive failure is tolerated: the stream carries on, and a frame newer than
        // sequence 1 still arrives.
        assertEquals(200, frame(1).statusCode)
        cam.failNext = 19
        // Any other errno ends the stream with uvc_lost, whose message names that errno.
        assertEquals("收包失败 errno=19", page.await("uvc_lost").getString("error"))
    }
}
