/*
 * Makes each attached InputDevice a pad with its own battery, vibrator and gyroscope; attach
 * builds the device, adds it to Robolectric's input manager and notifies listeners, and gyro
 * pushes samples to whoever registered with that pad's sensors.
 */
package com.leo.lookask

import android.content.Context
import android.hardware.BatteryState
import android.hardware.Sensor
import android.hardware.HardwareBuffer
import android.hardware.SensorAdditionalInfo
import android.hardware.SensorDirectChannel
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.TriggerEventListener
import android.hardware.input.InputManager
import android.hardware.input.InputManagerGlobal
import android.os.CombinedVibration
import android.os.Handler
import android.os.MemoryFile
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.InputDevice
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * 手柄替身（设备）：Robolectric 下的外接手柄。InputDevice 由 Robolectric 的 ShadowInputDevice /
 * ShadowInputManager 造出并加入；这里补上它在 Robolectric 下没有的电池、震动器和陀螺仪，
 * 并像系统输入服务那样通知已注册的 InputDeviceListener。
 * 用法：@Config(shadows = [ShadowPad::class])，ShadowPad.attach(...) 插上，detach 拔下。
 */
@Implements(InputDevice::class)
class ShadowPad : ShadowInputDevice() {

    /** 电池：测试设定 has / level / state。 */
    class Battery : BatteryState() {
        var has = false; var level = Float.NaN; var state = STATUS_UNKNOWN
        override fun isPresent() = has
        override fun getCapacity() = level
        override fun getStatus() = state
    }

    /** 震动器：记下收到的每个效果。 */
    class PadVibrator : Vibrator() {
        val effects = mutableListOf<VibrationEffect>()
        override fun hasVibrator() = true
        override fun hasAmplitudeControl() = true
        override fun vibrate(uid: Int, pkg: String?, e: VibrationEffect, reason: String?, a: VibrationAttributes?) {
            effects += e
        }
        /**
         * Cancel does nothing and the recorded effects stay, unlike a real Vibrator, which stops
         * the vibration in progress.
         */
        override fun cancel() {}
        override fun cancel(usageFilter: Int) {}
    }

    /** 陀螺仪：每个手柄自己的传感器和监听者（Robolectric 的 ShadowSensorManager 全局共用一份）。 */
    class PadSensors : SensorManager() {
        var gyroscope: Sensor? = null
        val listeners = HashMap<SensorEventListener, Handler?>()
        override fun getDefaultSensor(type: Int) = gyroscope?.takeIf { it.type == type }
        /**
         * Registration ignores which sensor and period are asked for and always returns true, so
         * events sent by gyro reach every listener registered here.
         */
        override fun registerListener(l: SensorEventListener, s: Sensor, periodUs: Int, h: Handler?): Boolean {
            listeners[l] = h; return true
        }
        override fun unregisterListener(l: SensorEventListener) { listeners.remove(l) }
        override fun getFullSensorList() = listOfNotNull(gyroscope)
        override fun getFullDynamicSensorList() = listOf<Sensor>()
        override fun unregisterListenerImpl(l: SensorEventListener?, s: Sensor?) {}
        /**
         * These Impl hooks do nothing and report failure, so direct channels, trigger sensors and
         * data injection never work on a pad, unlike SystemSensorManager.
         */
        override fun registerListenerImpl(l: SensorEventListener?, s: Sensor?, us: Int, h: Handler?, b: Int, r: Int) = false
        override fun flushImpl(l: SensorEventListener?) = false
        override fun createDirectChannelImpl(m: MemoryFile?, b: HardwareBuffer?): SensorDirectChannel? = null
        override fun destroyDirectChannelImpl(c: SensorDirectChannel?) {}
        override fun configureDirectChannelImpl(c: SensorDirectChannel?, s: Sensor?, r: Int) = 0
        override fun registerDynamicSensorCallbackImpl(c: DynamicSensorCallback?, h: Handler?) {}
        override fun unregisterDynamicSensorCallbackImpl(c: DynamicSensorCallback?) {}
        override fun requestTriggerSensorImpl(l: TriggerEventListener?, s: Sensor?) = false
        override fun cancelTriggerSensorImpl(l: TriggerEventListener?, s: Sensor?, d: Boolean) = false
        override fun initDataInjectionImpl(enable: Boolean, mode: Int) = false
        override fun injectSensorDataImpl(s: Sensor?, v: FloatArray?, a: Int, t: Long) = false
        override fun setOperationParameterImpl(p: SensorAdditionalInfo?) = false
    }

    val battery = Battery()
    val vibrator = PadVibrator()
    private val vibrators = object : VibratorManager() {
        override fun getVibratorIds() = intArrayOf(0)
        override fun getVibrator(id: Int): Vibrator = vibrator
        override fun getDefaultVibrator(): Vibrator = vibrator
        // A combined vibration is dropped and never reaches vibrator.effects, unlike a real
        // VibratorManager, which plays it on the device's vibrators.
        override fun vibrate(uid: Int, pkg: String, v: CombinedVibration, reason: String?, a: VibrationAttributes?) {}
        override fun cancel() {}
        override fun cancel(usageFilter: Int) {}
    }

    val sensors = PadSensors()

    @Implementation protected fun getBatteryState(): BatteryState = battery
    @Implementation protected fun getVibratorManager(): VibratorManager = vibrators
    @Implementation protected fun getSensorManager(): SensorManager = sensors

    companion object {
        private var nextId = 10

        private val inputManager get() =
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE) as InputManager)

        /** 系统输入服务的通知：1 加入，2 拔下，3 变化。 */
        private fun notify(what: Int, id: Int) = ReflectionHelpers.callInstanceMethod<Any>(
            InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
            ClassParameter.from(Int::class.java, what), ClassParameter.from(Int::class.java, id))

        /** 插上一个手柄；axes 为它报告的摇杆轴，gyro 为是否带陀螺仪。 */
        fun attach(name: String, vendor: Int = 0, product: Int = 0, axes: IntArray = intArrayOf(), gyro: Boolean = false): InputDevice {
            val d = makeInputDeviceNamed(name)
            val id = nextId++
            ReflectionHelpers.setField(d, "mId", id)
            ReflectionHelpers.setField(d, "mDescriptor", "pad-$id")
            shadowOf(d).setVendorId(vendor)
            shadowOf(d).setProductId(product)
            for (a in axes) ReflectionHelpers.callInstanceMethod<Any>(d, "addMotionRange",
                ClassParameter.from(Int::class.java, a), ClassParameter.from(Int::class.java, InputDevice.SOURCE_JOYSTICK),
                ClassParameter.from(Float::class.java, -1f), ClassParameter.from(Float::class.java, 1f),
                ClassParameter.from(Float::class.java, 0f), ClassParameter.from(Float::class.java, 0f),
                ClassParameter.from(Float::class.java, 0f))
            if (gyro) of(d).sensors.gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
            inputManager.addInputDevice(d)
            notify(1, id)
            return d
        }

        fun detach(d: InputDevice) { inputManager.removeInputDevice(d.id); notify(2, d.id) }

        /** 电池变化后系统发的 changed 通知。 */
        fun changed(d: InputDevice) = notify(3, d.id)

        fun of(d: InputDevice): ShadowPad = Shadow.extract(d)

        /** 陀螺仪送一个角速度采样（rad/s），时间戳为纳秒。 */
        fun gyro(d: InputDevice, x: Float, y: Float, z: Float, timestampNs: Long) {
            val sm = of(d).sensors
            val e = SensorEventBuilder.newBuilder().setSensor(sm.gyroscope!!).setValues(floatArrayOf(x, y, z))
                .setTimestamp(timestampNs).build()
            for ((l, h) in sm.listeners.toList()) h?.post { l.onSensorChanged(e) } ?: l.onSensorChanged(e)
        }
    }
}
