/*
 * Turns input from recognized Joy-Con and Pro controllers into JSON messages passed to emit, and
 * carries out rumble and gyro commands sent back as JSON. start registers for device add, remove
 * and change callbacks on the main looper, then rescans so already-connected devices are picked
 * up. Each accepted device gets a Pad in pads, keyed by device id, holding its button bits,
 * sticks, battery and gyro listener. onKey and onMotion must be fed events by the caller; they
 * update that Pad and emit a full "joy" snapshot, as do the device callbacks.
 */
package com.leo.lookask

import android.content.Context
import android.hardware.BatteryState
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * 外接手柄（Joy-Con / Pro Controller）输入：识别设备、按键与摇杆、电量、震动和手柄陀螺仪，
 * 全部以 JSON 信封交给 emit。
 */
class JoyInput(private val ctx: Context, private val emit: (JSONObject) -> Unit) : InputManager.InputDeviceListener {

    /**
     * GYRO_PERIOD_US is the gyro sampling period in microseconds.
     */
    companion object { const val TAG = "GlintJoy"; const val DEADZONE = 0.14f; const val GYRO_PERIOD_US = 15000 }

    /**
     * Mutable per-device state. Key bits and hat bits are kept apart so a key-up never clears a
     * bit set by the hat axes; emitState ORs them together.
     */
    class Pad(val dev: InputDevice, val side: String) {
        /**
         * bat stays -1 until a battery capacity is read, then holds a level from 0 to 4.
         */
        var mask = 0; var hatMask = 0; var bat = -1; var chg = false
        var lx = 0f; var ly = 0f; var rx = 0f; var ry = 0f
        /**
         * lastGyro is the previous sensor timestamp in nanoseconds, with 0 meaning no baseline
         * yet; gyroListener is non-null only while a gyro stream is running.
         */
        var lastGyro = 0L; var gyroListener: SensorEventListener? = null
    }

    private val im = ctx.getSystemService(InputManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds only devices that sideOf accepted; every other device id is absent, so onKey and
     * onMotion return false for it.
     */
    private val pads = HashMap<Int, Pad>()

    fun start() { im.registerInputDeviceListener(this, main); rescan() }
    fun stop() { im.unregisterInputDeviceListener(this) }

    private fun rescan() {
        val ids = InputDevice.getDeviceIds()
        // The filter builds a new list before any removal, so removing from pads while looping is
        // fine; each vanished pad gets a disconnect message.
        for (id in pads.keys.filter { it !in ids.toSet() }) onInputDeviceRemoved(id)
        // Unrecognized devices never enter pads, so each rescan calls onInputDeviceAdded for them
        // again and they are dropped again.
        for (id in ids.toSet()) if (id !in pads) onInputDeviceAdded(id)
    }

    /** 侧别判定：跳过名称含 IMU 的子设备；先按任天堂 VID 0x057E 与 PID（L=0x2006 / R=0x2007 / Pro=0x2009），
     *  再按设备名称。Pro 不分侧，按 side="P" 接入。 */
    private fun sideOf(d: InputDevice): String? {
        val n = d.name ?: return null
        if (n.contains("IMU", true)) return null
        if (d.vendorId == 0x057E && d.productId == 0x2006) return "L"
        if (d.vendorId == 0x057E && d.productId == 0x2007) return "R"
        if (d.vendorId == 0x057E && d.productId == 0x2009) return "P"
        // Case-insensitive name match with an optional hyphen, so "Joy-Con (L)" and "Left Joycon"
        // both give "L". The left pattern is tested before the right one.
        if (Regex("joy-?con.*(\\(l\\)|left)|left.*joy-?con", RegexOption.IGNORE_CASE).containsMatchIn(n)) return "L"
        if (Regex("joy-?con.*(\\(r\\)|right)|right.*joy-?con", RegexOption.IGNORE_CASE).containsMatchIn(n)) return "R"
        if (Regex("pro controller", RegexOption.IGNORE_CASE).containsMatchIn(n)) return "P"
        return null
    }

    override fun onInputDeviceAdded(id: Int) {
        val d = InputDevice.getDevice(id) ?: return
        // Logs every device, accepted or not, with vendor id, product id and sources in hex.
        Log.d(TAG, "device id=$id name=${d.name} vid=${d.vendorId.toString(16)} pid=${d.productId.toString(16)} " +
            "src=${d.sources.toString(16)} ranges=${d.motionRanges.map { MotionEvent.axisToString(it.axis) }}")
        val side = sideOf(d) ?: return
        val p = Pad(d, side); pads[id] = p
        // Battery is read first so the snapshot includes it, and joy_conn goes out before the
        // first joy snapshot.
        readBattery(p); emitConn(p, true); emitState(p)
    }

    /**
     * The gyro listener is unregistered before the disconnect message goes out.
     */
    override fun onInputDeviceRemoved(id: Int) { pads.remove(id)?.let { stopGyro(it); emitConn(it, false) } }
    /**
     * Emits a snapshot on every change callback, even when no value moved.
     */
    override fun onInputDeviceChanged(id: Int) { pads[id]?.let { readBattery(it); emitState(it) } }

    /**
     * Sends the device descriptor as id. The name is a fixed label chosen by side, not the
     * device's own name.
     */
    private fun emitConn(p: Pad, connected: Boolean) =
        emit(JSONObject().put("t", "joy_conn").put("side", p.side).put("id", p.dev.descriptor)
            .put("name", when (p.side) { "L" -> "Joy-Con (L)"; "R" -> "Joy-Con (R)"; else -> "Pro Controller" })
            .put("connected", connected))

    private fun emitState(p: Pad) =
        emit(JSONObject().put("t", "joy").put("side", p.side).put("id", p.dev.descriptor)
            .put("b", p.mask or p.hatMask)
            .put("lx", p.lx.toDouble()).put("ly", p.ly.toDouble())
            .put("rx", p.rx.toDouble()).put("ry", p.ry.toDouble())
            .put("bat", p.bat).put("chg", p.chg))

    private fun readBattery(p: Pad) {
        val b = p.dev.batteryState
        // Capacity 0..1 becomes a level 0..4: 0.6 gives 2.4, rounded to 2; 0.9 gives 3.6, rounded
        // to 4. NaN gives -1. Without a present battery, the old values are kept.
        if (b.isPresent) { val c = b.capacity; p.bat = if (c.isNaN()) -1 else Math.round(c * 4).coerceIn(0, 4); p.chg = b.status == BatteryState.STATUS_CHARGING }
    }

    /** 按 Linux 输入扫描码取按键位；肩键按手柄侧分到不同位。 */
    private fun bitOfScan(side: String, sc: Int): Int? = when (sc) {
        308 -> 0; 307 -> 1; 304 -> 2; 305 -> 3
        // Shoulder codes depend on side: 310 on R gives bit 5, but on L or P it gives 22. Likewise
        // 312 gives 4 on R and 23 otherwise.
        310 -> if (side == "R") 5 else 22
        311 -> if (side == "L") 20 else 6
        312 -> if (side == "R") 4 else 23
        313 -> if (side == "L") 21 else 7
        314 -> 8; 315 -> 9; 318 -> 10; 317 -> 11; 316 -> 12
        309 -> 13
        // Bits 16 to 19 match those set from the hat axes in onMotion.
        545 -> 16; 544 -> 17; 547 -> 18; 546 -> 19                  // d-pad
        else -> null
    }

    /** 扫描码未识别时按 Android 键码取按键位。 */
    private fun bitOfKey(kc: Int): Int? = when (kc) {
        // The key-code fallback ignores side and never yields bits 4, 5, 13, 20 or 21; those come
        // only from scan codes.
        KeyEvent.KEYCODE_BUTTON_Y -> 0
        KeyEvent.KEYCODE_BUTTON_X -> 1
        KeyEvent.KEYCODE_BUTTON_B -> 2
        KeyEvent.KEYCODE_BUTTON_A -> 3
        KeyEvent.KEYCODE_BUTTON_R1 -> 6
        KeyEvent.KEYCODE_BUTTON_R2 -> 7
        KeyEvent.KEYCODE_BUTTON_SELECT -> 8
        KeyEvent.KEYCODE_BUTTON_START -> 9
        KeyEvent.KEYCODE_BUTTON_THUMBR -> 10
        KeyEvent.KEYCODE_BUTTON_THUMBL -> 11
        KeyEvent.KEYCODE_BUTTON_MODE -> 12
        KeyEvent.KEYCODE_DPAD_DOWN -> 16; KeyEvent.KEYCODE_DPAD_UP -> 17
        KeyEvent.KEYCODE_DPAD_RIGHT -> 18; KeyEvent.KEYCODE_DPAD_LEFT -> 19
        KeyEvent.KEYCODE_BUTTON_L1 -> 22
        KeyEvent.KEYCODE_BUTTON_L2 -> 23
        else -> null
    }

    /**
     * Returns false only for devices not in pads. Every event from a known pad is consumed, even
     * when it maps to no bit.
     */
    fun onKey(ev: KeyEvent): Boolean {
        val p = pads[ev.deviceId] ?: return false
        if (ev.action != KeyEvent.ACTION_DOWN && ev.action != KeyEvent.ACTION_UP) return true
        if (ev.repeatCount > 0) return true   // 忽略系统自动重复
        // Scan code wins; the key code is used only when the scan code is unmapped.
        val bit = bitOfScan(p.side, ev.scanCode) ?: bitOfKey(ev.keyCode)
        Log.d(TAG, "key ${p.side} sc=${ev.scanCode} kc=${KeyEvent.keyCodeToString(ev.keyCode)} act=${ev.action} bit=$bit")
        if (bit == null) return true
        val b = 1 shl bit
        // Sets the bit on down and clears it on up. A repeated down leaves the mask unchanged but
        // still emits a snapshot.
        p.mask = if (ev.action == KeyEvent.ACTION_DOWN) p.mask or b else p.mask and b.inv()
        emitState(p); return true
    }

    /**
     * Radial deadzone: a magnitude below 0.14 gives zero, and 0.14..1 is rescaled to 0..1 with the
     * direction kept. Example: (0.57, 0) gives r=0.57, then (0.57-0.14)/0.86=0.5, so the result is
     * (0.5, 0). Past r=1 the length is clamped to 1. r is at least DEADZONE here, so dividing by r
     * is fine.
     */
    private fun stick(x: Float, y: Float): Pair<Float, Float> {
        val r = hypot(x, y)
        if (r < DEADZONE) return 0f to 0f
        val s = (min(1f, (r - DEADZONE) / (1f - DEADZONE)) / r)
        return x * s to -y * s   // Android +y 向下 → 取反使 +y 向上
    }

    fun onMotion(ev: MotionEvent): Boolean {
        val p = pads[ev.deviceId] ?: return false
        if (ev.action != MotionEvent.ACTION_MOVE) return true
        // An axis counts as present only if the device reports a motion range for it on this
        // event's source.
        fun has(a: Int) = p.dev.getMotionRange(a, ev.source) != null
        fun v(a: Int) = ev.getAxisValue(a)
        // Snapshot of earlier values, so a "joy" message goes out only when a stick or the hat
        // actually changed.
        val before = listOf(p.lx, p.ly, p.rx, p.ry, p.hatMask)
        if (p.side != "R") { val (x, y) = stick(v(MotionEvent.AXIS_X), v(MotionEvent.AXIS_Y)); p.lx = x; p.ly = y }
        if (p.side != "L") {
            // The right stick comes from RX/RY, else Z/RZ, else X/Y. A right Joy-Con reporting its
            // stick on X/Y uses the last case, and so would a Pro pad with neither pair.
            val (x, y) = when {
                has(MotionEvent.AXIS_RX) -> stick(v(MotionEvent.AXIS_RX), v(MotionEvent.AXIS_RY))
                has(MotionEvent.AXIS_Z) -> stick(v(MotionEvent.AXIS_Z), v(MotionEvent.AXIS_RZ))
                else -> stick(v(MotionEvent.AXIS_X), v(MotionEvent.AXIS_Y))
            }
            p.rx = x; p.ry = y
        }
        // 方向帽轴映射到与 d-pad 相同的按键位
        val hx = v(MotionEvent.AXIS_HAT_X); val hy = v(MotionEvent.AXIS_HAT_Y)
        var hat = 0
        // Threshold is ±0.5. Negative HAT_Y sets bit 17, the same bit as DPAD_UP. hatMask is
        // rebuilt on each move, so a released hat clears its bits.
        if (hy < -0.5f) hat = hat or (1 shl 17); if (hy > 0.5f) hat = hat or (1 shl 16)
        if (hx < -0.5f) hat = hat or (1 shl 19); if (hx > 0.5f) hat = hat or (1 shl 18)
        p.hatMask = hat
        if (before != listOf(p.lx, p.ly, p.rx, p.ry, p.hatMask)) emitState(p)
        return true
    }

    /** 主机→手机的手柄命令，在主线程执行。 */
    fun command(c: JSONObject) { main.post {
        // Runs on the main handler, so pads and vibrators are touched there; an unknown cmd does
        // nothing. The rumble default of 0.45 becomes amp 115 (114.75 rounded).
        when (c.optString("cmd")) {
            "rumble" -> vibrate(c.optString("side"), longArrayOf(c.optLong("ms", 70)),
                intArrayOf(amp(c.optDouble("amp", 0.45))))
            // 每段取 [0] 为时长，幅度取 [3]、[6] 的均值
            "rumble_seq" -> c.optJSONArray("seq")?.let { playSeq(c.optString("side"), it) }
            "imu_stream" -> imuStream(c.optString("side"), c.optBoolean("on"))
            "joy_list" -> { rescan(); pads.values.forEach { emitConn(it, true); emitState(it) } }
            "joy_find" -> vibrate("", longArrayOf(c.optLong("seconds", 3) * 1000), intArrayOf(255)) // 全部设备长震
        }
    } }

    /** 幅度 0..1 → 0..255。 */
    private fun amp(v: Double): Int = (v.coerceIn(0.0, 1.0) * 255).roundToInt()

    /**
     * Each entry is an array. Example [120,0,0,0.8,0,0,0.4]: 120 ms at amplitude
     * (0.8+0.4)/2*255=153. When index 6 is missing, index 3 is used alone.
     */
    private fun playSeq(side: String, seq: JSONArray) {
        val ts = LongArray(seq.length()); val amps = IntArray(seq.length())
        for (i in ts.indices) {
            val s = seq.getJSONArray(i)
            // Durations below 1 ms, missing ones included, become 1.
            ts[i] = max(1, s.optLong(0))
            val a1 = s.optDouble(3, 0.0); val a3 = s.optDouble(6, a1)
            amps[i] = amp((a1 + a3) / 2.0)
        }
        // A one-entry sequence goes down the one-shot path in vibrate.
        vibrate(side, ts, amps)
    }

    /** side 为空时震动全部手柄；Pro 手柄总会收到。 */
    private fun vibrate(side: String, ts: LongArray, amps: IntArray) {
        // joy_find passes an empty side, so every pad vibrates.
        for (p in pads.values.filter { side.isEmpty() || it.side == side || it.side == "P" }) {
            // A failure on one pad is logged and the loop goes on to the others.
            try {
                val vm = p.dev.vibratorManager
                // Pads without a vibrator are skipped.
                if (vm.vibratorIds.isEmpty()) continue
                // One-shot amplitude is raised to at least 1, since createOneShot does not accept
                // 0. In a waveform, a 0 segment means off, and repeat -1 plays it once.
                val ve = if (ts.size == 1) VibrationEffect.createOneShot(ts[0], amps[0].coerceAtLeast(1))
                         else VibrationEffect.createWaveform(ts, amps, -1)
                vm.defaultVibrator.vibrate(ve)
            } catch (e: Exception) { Log.w(TAG, "震动失败 ${e.message}") }
        }
    }

    private fun imuStream(side: String, on: Boolean) {
        // Side must match exactly; an empty side reaches only Pro pads. Any existing stream is
        // stopped first, so repeated "on" commands never stack listeners.
        for (p in pads.values.filter { it.side == side || it.side == "P" }) {
            stopGyro(p)
            if (on) {
                val sm = p.dev.sensorManager
                val gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) ?: run {
                    // A pad without a gyroscope is logged and skipped through continue.
                    Log.d(TAG, "${p.side} 没有陀螺仪接口"); return@run null } ?: continue
                val l = object : SensorEventListener {
                    override fun onSensorChanged(e: SensorEvent) {
                        // The first sample after start only sets the baseline; timestamps are in
                        // nanoseconds, so dividing gives seconds.
                        val dt = if (p.lastGyro == 0L) 0f else (e.timestamp - p.lastGyro) / 1e9f
                        p.lastGyro = e.timestamp
                        // Gaps of zero or less, or over 0.2 s, are dropped rather than integrated,
                        // so a stalled stream cannot produce one large jump.
                        if (dt <= 0f || dt > 0.2f) return
                        // 角速度(rad/s) × dt → 本次转过的角度(°)
                        val k = dt * Math.toDegrees(1.0).toFloat()
                        // Example: 1 rad/s over 0.015 s gives about 0.86°. Yaw comes from negated
                        // values[2] and pitch from values[1]; values[0] is not used.
                        emit(JSONObject().put("t", "joy_gyro").put("side", p.side).put("id", p.dev.descriptor)
                            .put("yaw", (-e.values[2] * k).toDouble()).put("pitch", (e.values[1] * k).toDouble()))
                    }
                    override fun onAccuracyChanged(s: Sensor?, a: Int) {}
                }
                // 采样周期 15000 µs
                sm.registerListener(l, gyro, GYRO_PERIOD_US, main)
                // Sensor callbacks are delivered on the main handler, and this code runs there
                // too, so no sample can arrive before lastGyro is reset.
                p.gyroListener = l; p.lastGyro = 0
                // The identity check keeps an older timer from stopping a stream restarted later;
                // each "on" starts a fresh window.
                main.postDelayed({ if (p.gyroListener === l) stopGyro(p) }, 20000)   // 20 秒后自动停止
            }
        }
    }
    /**
     * Does nothing when no listener is set.
     */
    private fun stopGyro(p: Pad) { p.gyroListener?.let { p.dev.sensorManager.unregisterListener(it) }; p.gyroListener = null }
}
