/*
 * Tests MainActivity's game-pad handling with ShadowPad, which fakes attached input devices
 * together with their batteries, vibrators and gyro sensors. Pads are attached before or after the
 * Page is built. Key and motion events go through the activity's dispatch methods, and commands go
 * in through the bridge's JSON entry point. The resulting joy, joy_conn and joy_gyro events are
 * read back from the page. The helpers clear the events they consume, so each assertion sees only
 * what the last action produced.
 */
package com.leo.lookask

import android.hardware.BatteryState
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.os.Looper
import android.os.VibrationEffect
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPad::class])
class JoyTest {

    /**
     * take pumps, keeps only the events of type t, then clears the whole list, so events of every
     * other type are thrown away as well.
     */
    private fun Page.take(t: String) = pump().filter { it.getString("t") == t }.also { events.clear() }
    private fun Page.state() = take("joy").last()
    private fun Page.skip() { pump(); events.clear() }

    /**
     * Builds a key event from device d, with the scan code as the last argument.
     */
    private fun key(d: InputDevice, action: Int, keyCode: Int, scan: Int, repeat: Int = 0) =
        KeyEvent(0, 0, action, keyCode, repeat, 0, d.id, scan)

    private fun Page.press(d: InputDevice, keyCode: Int, scan: Int = 0) =
        act.dispatchKeyEvent(key(d, KeyEvent.ACTION_DOWN, keyCode, scan))

    /**
     * A single-pointer ACTION_MOVE from the joystick source that carries only the given axis
     * values.
     */
    private fun move(d: InputDevice, vararg axes: Pair<Int, Float>): MotionEvent {
        val props = MotionEvent.PointerProperties().apply { id = 0 }
        val coords = MotionEvent.PointerCoords().apply { for ((a, v) in axes) setAxisValue(a, v) }
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords),
            0, 0, 1f, 1f, d.id, 0, InputDevice.SOURCE_JOYSTICK, 0)
    }

    @Test fun padsConnectAndLeave() {
        // A pad that is present before the activity starts is reported during startup.
        val early = ShadowPad.attach("Wireless Gamepad", 0x057E, 0x2006)
        val page = Page()
        assertEquals(listOf("L"), page.take("joy_conn").map { it.getString("side") })
        val late = ShadowPad.attach("Wireless Gamepad", 0x057E, 0x2007)
        ShadowPad.attach("Wireless Gamepad", 0x057E, 0x2009)
        ShadowPad.attach("Joy-Con (L)")
        ShadowPad.attach("Right Joy-Con")
        ShadowPad.attach("Pro Controller")
        ShadowPad.attach("Joy-Con (R) IMU", 0x057E, 0x2007)
        ShadowPad.attach("USB Keyboard")
        page.pump()
        val joined = page.events.filter { it.getString("t") == "joy_conn" }
        // Of the seven devices attached later, the IMU-named one and the keyboard bring no
        // connection event, so the sides come out as R, P, L, R, P; the two generic names are told
        // apart by product id.
        assertEquals(listOf("R", "P", "L", "R", "P"), joined.map { it.getString("side") })
        // The event identifies a pad by its descriptor and gives a normalised display name rather
        // than the device's own name.
        assertEquals(JSONObject().put("t", "joy_conn").put("side", "R").put("id", late.descriptor)
            .put("name", "Joy-Con (R)").put("connected", true).toString(), joined[0].toString())
        // Each of the five joined pads also produces one joy state event.
        assertEquals(5, page.take("joy").size)

        ShadowPad.detach(late)
        val left = page.take("joy_conn").single()
        assertEquals(late.descriptor, left.getString("id"))
        assertFalse(left.getBoolean("connected"))

        // While the activity is paused, attaching or detaching a pad sends nothing.
        page.controller.pause()
        ShadowPad.attach("Pro Controller")
        ShadowPad.detach(early)
        assertTrue(page.pump().isEmpty())
    }

    @Test fun buttonsSetAndClearBits() {
        val r = ShadowPad.attach("Joy-Con (R)")
        val l = ShadowPad.attach("Joy-Con (L)")
        val page = Page()
        page.skip()
        page.press(r, KeyEvent.KEYCODE_BUTTON_R1, 310)
        // Each joy event is a snapshot for one pad, and the bits depend on the side: R1 on the
        // right pad sets bit 5, and L1 on the left pad, with the same scan code 310, sets bit 22.
        assertEquals(1 shl 5, page.state().getInt("b"))
        page.press(l, KeyEvent.KEYCODE_BUTTON_L1, 310)
        assertEquals(1 shl 22, page.state().getInt("b"))
        page.press(r, KeyEvent.KEYCODE_BUTTON_A, 0)
        // This snapshot is the right pad's, so it still holds bit 5 from R1 along with bit 3 from
        // A.
        assertEquals(1 shl 5 or (1 shl 3), page.state().getInt("b"))
        page.act.dispatchKeyEvent(key(r, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 304, repeat = 1))
        // A repeated key-down, with repeat count 1, changes nothing and sends no event.
        assertTrue(page.pump().isEmpty())
        page.act.dispatchKeyEvent(key(r, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R1, 310))
        assertEquals(1 shl 3, page.state().getInt("b"))

        // 不是手柄的按键照常交给 Activity：返回键退到后台
        val other = KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 99, 0)
        // Device id 99 is not a pad.
        page.act.dispatchKeyEvent(KeyEvent.changeAction(other, KeyEvent.ACTION_DOWN))
        page.act.dispatchKeyEvent(other)
        assertTrue(shadowOf(page.act).isTaskMovedToBack)
    }

    @Test fun sticksAndHat() {
        val l = ShadowPad.attach("Joy-Con (L)")
        val r = ShadowPad.attach("Joy-Con (R)", axes = intArrayOf(MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ))
        val page = Page()
        page.skip()
        page.act.dispatchGenericMotionEvent(move(l, MotionEvent.AXIS_X to 0.1f, MotionEvent.AXIS_Y to 0.05f))
        // Deflections of 0.1 and 0.05 fall inside the dead zone and emit nothing.
        assertTrue(page.pump().isEmpty())
        page.act.dispatchGenericMotionEvent(move(l, MotionEvent.AXIS_Y to 0.57f))
        val s = page.state()
        assertEquals(0.0, s.getDouble("lx"), 1e-6)
        // Y is inverted and rescaled, so 0.57 comes out as about -0.5.
        assertEquals(-0.5, s.getDouble("ly"), 1e-3)
        assertEquals(0.0, s.getDouble("ry"), 1e-6)

        // This pad declares AXIS_Z and AXIS_RZ, so its stick is read from Z: 0.57 gives rx 0.5,
        // while its AXIS_X of 0.9 leaves lx at 0.
        page.act.dispatchGenericMotionEvent(move(r, MotionEvent.AXIS_X to 0.9f, MotionEvent.AXIS_Z to 0.57f))
        val t = page.state()
        assertEquals(0.5, t.getDouble("rx"), 1e-3)
        assertEquals(0.0, t.getDouble("lx"), 1e-6)

        page.press(l, KeyEvent.KEYCODE_DPAD_UP)
        page.act.dispatchGenericMotionEvent(move(l, MotionEvent.AXIS_Y to 0.57f, MotionEvent.AXIS_HAT_X to 1f, MotionEvent.AXIS_HAT_Y to -1f))
        // Hat right and up, plus the held DPAD_UP key, give bits 17 and 18.
        assertEquals(1 shl 17 or (1 shl 18), page.state().getInt("b"))
        page.act.dispatchGenericMotionEvent(move(l, MotionEvent.AXIS_Y to 0.57f))
        // When the hat returns to centre, bit 17 stays set, so the held key's bit is tracked apart
        // from the hat's.
        assertEquals(1 shl 17, page.state().getInt("b"))
    }

    @Test fun batteryLevelAndCharging() {
        val pad = ShadowPad.attach("Pro Controller")
        val page = Page()
        // bat is -1 while the pad reports no battery.
        assertEquals(-1, page.state().getInt("bat"))
        ShadowPad.of(pad).battery.apply { has = true; level = 0.6f; state = BatteryState.STATUS_CHARGING }
        ShadowPad.changed(pad)
        val s = page.state()
        // A level of 0.6 while charging maps to bat 2 with chg true.
        assertEquals(2, s.getInt("bat"))
        assertTrue(s.getBoolean("chg"))
    }

    @Test fun rumbleBySide() {
        val l = ShadowPad.attach("Joy-Con (L)")
        val r = ShadowPad.attach("Joy-Con (R)")
        val p = ShadowPad.attach("Pro Controller")
        val page = Page()
        val felt = { d: InputDevice -> ShadowPad.of(d).vibrator.effects }
        page.bridge.bridge("""{"cmd":"rumble","side":"L","ms":120,"amp":0.5}""")
        page.pump()
        assertEquals(listOf(VibrationEffect.createOneShot(120, 128)), felt(l))
        assertEquals(listOf(VibrationEffect.createOneShot(120, 128)), felt(p))
        // An amp of 0.5 becomes 128 out of 255. Side L reaches the left pad and the two-handed
        // pad, but never the right pad.
        assertTrue(felt(r).isEmpty())

        page.bridge.bridge("""{"cmd":"rumble_seq","side":"R","seq":[[10,0,0,0.4,0,0,0.6],[0,0,0,0.2]]}""")
        page.pump()
        // The expected timings are 10 and 1, and the amplitudes 128 and 51: a zero-length step
        // still lasts 1 ms, and 0.2 maps to 51.
        assertEquals(VibrationEffect.createWaveform(longArrayOf(10, 1), intArrayOf(128, 51), -1), felt(r).single())

        page.bridge.bridge("""{"cmd":"joy_find"}""")
        page.pump()
        // joy_find buzzes every pad for 3000 ms at full amplitude.
        for (d in listOf(l, r, p)) assertEquals(VibrationEffect.createOneShot(3000, 255), felt(d).last())
    }

    @Test fun gyroStream() {
        val l = ShadowPad.attach("Joy-Con (L)", gyro = true)
        val bare = ShadowPad.attach("Pro Controller")
        val page = Page()
        page.skip()
        page.bridge.bridge("""{"cmd":"imu_stream","side":"L","on":true}""")
        page.pump()
        val sensors = ShadowPad.of(l).sensors
        // Turning the stream on registers one listener on the pad with a gyro, and the pad without
        // one gets no listener.
        assertEquals(1, sensors.listeners.size)
        assertTrue(ShadowPad.of(bare).sensors.listeners.isEmpty())

        ShadowPad.gyro(l, 0f, 1f, 2f, 1_000_000_000L)
        // The first sample has no earlier timestamp to measure against, so nothing is sent.
        assertTrue(page.take("joy_gyro").isEmpty())
        ShadowPad.gyro(l, 0f, 1f, 2f, 1_010_000_000L)
        val g = page.take("joy_gyro").single()
        // With a 10 ms step, each rate is multiplied by 0.01 s and converted to degrees: yaw comes
        // from the negated z rate and pitch from the y rate.
        val k = 0.01 * Math.toDegrees(1.0)
        assertEquals(-2 * k, g.getDouble("yaw"), 1e-4)
        assertEquals(1 * k, g.getDouble("pitch"), 1e-4)
        ShadowPad.gyro(l, 0f, 1f, 2f, 1_310_000_000L)
        // A 300 ms gap since the last sample yields no event.
        assertTrue(page.take("joy_gyro").isEmpty())

        page.bridge.bridge("""{"cmd":"imu_stream","side":"L","on":false}""")
        page.pump()
        assertTrue(sensors.listeners.isEmpty())

        page.bridge.bridge("""{"cmd":"imu_stream","side":"L","on":true}""")
        page.pump()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        // A stream that is left on stops itself within 20 seconds and unregisters its listener.
        assertTrue(sensors.listeners.isEmpty())

        page.bridge.bridge("""{"cmd":"imu_stream","side":"L","on":true}""")
        page.pump()
        ShadowPad.detach(l)
        page.pump()
        // Detaching the pad also removes its listener.
        assertTrue(sensors.listeners.isEmpty())
    }

    @Test fun listSendsEveryPad() {
        ShadowPad.attach("Joy-Con (L)")
        ShadowPad.attach("Joy-Con (R)")
        val page = Page()
        page.skip()
        page.bridge.bridge("""{"cmd":"joy_list"}""")
        page.pump()
        // joy_list resends, for each pad, a connection event followed by a state event.
        assertEquals(listOf("joy_conn", "joy", "joy_conn", "joy"), page.events.map { it.getString("t") })
        assertEquals(setOf("L", "R"), page.events.map { it.getString("side") }.toSet())
    }
}
