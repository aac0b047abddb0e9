/*
 * Drives a Camera's orientation from the device's rotation-vector sensor. The constructor picks
 * the sensor. start() resets the camera and the yaw baseline and registers the listener, and
 * stop() unregisters it and clears the camera's sight. Each accepted event is turned into azimuth,
 * pitch and roll in the shared companion arrays, wrapped into [0, 2π) and written to the camera in
 * degrees, with yaw measured from the first reading after start().
 */
package com.galvitro.spherelibrary.gyro

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.core.content.ContextCompat
import com.galvitro.spherelibrary.Camera
import timber.log.Timber

class RotationVectorSensor(context: Context, private val camera: Camera) {
  private val sensorManager: SensorManager = ContextCompat.getSystemService(context, SensorManager::class.java)!!
  private var sensor: Sensor? = null
  private var isInitial = false
  private var startYaw = 0f
  private var unreliableCount = 0

  init {
    // The game rotation vector is preferred, and the plain rotation vector is used only when no
    // game sensor exists; if neither is present, sensor stays null.
    val sensors = sensorManager.getSensorList(Sensor.TYPE_GAME_ROTATION_VECTOR)
    if (sensors.isEmpty()) {
      val rotationSensors = sensorManager.getSensorList(Sensor.TYPE_ROTATION_VECTOR)
      if (rotationSensors.isNotEmpty()) {
        sensor = rotationSensors[0]
        sensor?.let { Timber.d("Sensor type:${it.name}") }
      } else {
        Timber.d("The sensor isn't in this device.")
      }
    } else {
      sensor = sensors[0]
      sensor?.let { Timber.d("Sensor type:${it.name}") }
    }
  }

  fun start() {
    // Clearing the flag makes the next accepted event capture a new yaw baseline, so each start()
    // re-centres the heading.
    isInitial = false
    camera.initPosition()
    sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME)
    camera.angle = VR_VIEW_ANGLE
  }

  fun stop() {
    sensorManager.unregisterListener(sensorEventListener)
    camera.clearSight()
  }

  private val sensorEventListener = object : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
      // Unreliable readings are skipped until they have come 100 times in a row
      if (0 >= event.accuracy) {
        // With accuracy 0 or lower, readings 1 to 100 in a row are dropped and the 101st is the
        // first one used; any reliable reading resets the count to 0.
        unreliableCount++
        if (100 >= unreliableCount) return
      } else unreliableCount = 0
      if (!isInitial) {
        fromRotationVectorToOrientation(event.values)
        startYaw = orientation[0]
        isInitial = true
      }
      updateSightPosition(event.values)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
  }

  private fun updateSightPosition(rotationVector: FloatArray) {
    fromRotationVectorToOrientation(rotationVector)
    camera.pitch = Math.toDegrees(normalize(orientation[1].toDouble())).toFloat()
    val roll = normalize(orientation[2] + Math.PI / 2)
    camera.roll = Math.toDegrees(roll).toFloat()
    // Yaw is relative to startYaw, so the first reading maps to 0°; a reading 0.5 rad below the
    // baseline wraps to about 5.78 rad, or 331°.
    val yaw = normalize((orientation[0] - startYaw).toDouble())
    camera.updateYaw(Math.toDegrees(yaw).toFloat())
  }

  private fun fromRotationVectorToOrientation(rotationVector: FloatArray) {
    SensorManager.getRotationMatrixFromVector(R, rotationVector)
    SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, R)
    SensorManager.getOrientation(R, orientation)
  }

  /**
   * Wraps an angle into [0, 2π) by adding or removing whole turns; for example, -π/2 becomes 3π/2
   * and 2π becomes 0.
   */
  private fun normalize(angle: Double): Double {
    var temp = angle
    while (0 > temp) temp += Math.PI * 2
    while (Math.PI * 2 <= temp) temp -= Math.PI * 2
    return temp
  }

  companion object {
    private const val VR_VIEW_ANGLE = 82.0f
    /**
     * These companion arrays are shared by every instance and overwritten by each conversion, so
     * their values are only valid right after fromRotationVectorToOrientation.
     */
    private val R = FloatArray(16)
    private val orientation = FloatArray(3)
  }
}
