/*
 * Reuses the barcode scanner's CaptureActivity unchanged, as an activity type of its own.
 */
package com.weldalia.monitor.qr

import com.journeyapps.barcodescanner.CaptureActivity

class DeviceQrCaptureActivity : CaptureActivity()
