package com.weldalia.monitor.i18n

import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

/**
 * Reading LocalStrings.current where no provider sets it throws IllegalStateException instead of
 * falling back to a language. Being static, a new AppStrings recomposes everything under the
 * provider rather than tracking individual reads. That fits a value that changes only when the
 * language is switched.
 */
val LocalStrings = staticCompositionLocalOf<AppStrings> {
    error("AppStrings not provided")
}

/**
 * Every plain property is fixed when the instance is built, so switching language means providing
 * a new AppStrings. The lambdas capture the same language and do not change either. Any Language
 * other than CHINESE gets the English text.
 */
class AppStrings(val language: Language) {
    val appName = "WeldaLia"
    /**
     * Escaped and literal Chinese text give the same String at runtime. The two forms are mixed
     * throughout and either is valid.
     */
    val appSubtitle = if (language == Language.CHINESE) "\u517b\u624b\u51fb\u7403\u6307\u5bfc" else "Snooker Coaching"
    val connected = if (language == Language.CHINESE) "已连接" else "Connected"
    val disconnected = if (language == Language.CHINESE) "未连接" else "Disconnected"

    // Tabs
    val tabDashboard = if (language == Language.CHINESE) "\u5b9e\u65f6" else "Live"
    val tabHistory = if (language == Language.CHINESE) "\u8bb0\u5f55" else "Records"
    val tabAnalysis = if (language == Language.CHINESE) "\u5206\u6790" else "Analysis"
    val tabSettings = if (language == Language.CHINESE) "\u8bbe\u7f6e" else "Settings"

    /**
     * Each tab icon is a single character. In English it is the first letter of the matching tab
     * label: L, R, A, S for Live, Records, Analysis, Settings.
     */
    val tabDashboardIcon = if (language == Language.CHINESE) "实" else "L"
    val tabHistoryIcon = if (language == Language.CHINESE) "录" else "R"
    val tabAnalysisIcon = if (language == Language.CHINESE) "析" else "A"
    val tabSettingsIcon = if (language == Language.CHINESE) "设" else "S"

    // Dashboard
    val waitingForStrokeData = if (language == Language.CHINESE) "\u6b63\u5728\u7b49\u5f85\u51fb\u7403\u6570\u636e" else "Waiting for stroke data"
    val waitingForNextStrokeEvent = if (language == Language.CHINESE) "\u7b49\u5f85\u4e0b\u4e00\u6b21\u51fb\u7403" else "Waiting for next stroke event"
    val strokeBias = if (language == Language.CHINESE) "\u51fb\u7403\u504f\u5411" else "Stroke Bias"
    val strokeBiasExplanationTitle = if (language == Language.CHINESE) "偏向含义" else "Bias Meaning"
    val strokeBiasExplanationBody = if (language == Language.CHINESE) {
        "正值表示杆头更靠内（对她手腕更靠近身体），负值表示更靠外，两者越接近 0 越好。"
    } else {
        "Positive means the cue head is more toward the body, negative means more away from the body; closer to 0 is better."
    }
    val handRotationTitle = if (language == Language.CHINESE) "手腕旋转" else "Wrist Rotation"
    val handRotationExplanationTitle = if (language == Language.CHINESE) "旋转含义" else "Rotation Meaning"
    val handRotationExplanationBody = if (language == Language.CHINESE) {
        "数值表示手把腕部工具抬起时出杆前的外扭角；正值为内翻，负值为外翻，0 表示接近水平。"
    } else {
        "The value shows how much the wrist tool tilts outward around the local forearm axis during follow-through."
    }
    /**
     * These three labels name the sign of the rotation value: one for each side and one for values
     * close to zero.
     */
    val handRotationInternal = if (language == Language.CHINESE) "内翻" else "Internal"
    val handRotationExternal = if (language == Language.CHINESE) "外翻" else "External"
    val handRotationNeutral = if (language == Language.CHINESE) "接近水平" else "Near neutral"
    /**
     * The locale is fixed so the decimal separator never follows the device locale, which could
     * otherwise print "12,3°". Both branches give the same text because CHINA and US both use a
     * dot: 12.34f gives "12.3°", and -0.04f gives "-0.0°".
     */
    val handRotationValue: (Float) -> String = { degrees ->
        if (language == Language.CHINESE) {
            // Locale.CHINA is used only for the Chinese branch. The output is identical to the US
            // branch.
            String.format(Locale.CHINA, "%.1f°", degrees)
        } else {
            String.format(Locale.US, "%.1f°", degrees)
        }
    }
    val recentStrokes = if (language == Language.CHINESE) "\u6700\u8fd1\u51fb\u7403" else "Recent Strokes"
    val straightness = if (language == Language.CHINESE) "\u76f4\u7ebf\u5ea6" else "Straightness"
    val speed = if (language == Language.CHINESE) "\u901f\u5ea6" else "Speed"
    /**
     * Units, the product name, "LED" and "IMU" have no Chinese variant and read the same in both
     * languages.
     */
    val speedUnit = "m/s"
    val accel = if (language == Language.CHINESE) "\u52a0\u901f\u5ea6" else "Accel"
    val accelUnit = "m/s²"
    val avg = if (language == Language.CHINESE) "\u5e73\u5747" else "Avg"
    /**
     * This unit is km/h, while speedUnit is m/s. A value shown with this label must already be
     * converted: 2.5 m/s times 3.6 is 9 km/h.
     */
    val avgUnit = "km/h"
    /**
     * The Chinese text here is the same as leftBias and rightBias, but the English differs ("Left"
     * against "Left Bias"). They stay separate fields for that reason.
     */
    val biasLeft = if (language == Language.CHINESE) "\u504f\u5de6" else "Left"
    val biasRight = if (language == Language.CHINESE) "\u504f\u53f3" else "Right"

    // Direction labels
    val directionLeft = if (language == Language.CHINESE) "左偏" else "Left"
    val directionRight = if (language == Language.CHINESE) "右偏" else "Right"
    val directionUp = if (language == Language.CHINESE) "上杆" else "Up"
    val directionDown = if (language == Language.CHINESE) "下杆" else "Down"
    val directionCenter = if (language == Language.CHINESE) "居中" else "Center"

    val biasScoreLabel = if (language == Language.CHINESE) "\u504f\u5411\u5206\u6570" else "Bias Score"
    /**
     * The seven labels run from strong left through straight to strong right. Keep this order and
     * symmetry if a grade is added or removed.
     */
    val biasStrongLeft = if (language == Language.CHINESE) "\u5f3a\u5de6" else "Strong Left"
    val biasMediumLeft = if (language == Language.CHINESE) "\u8f83\u5de6" else "Medium Left"
    val biasSlightLeft = if (language == Language.CHINESE) "\u7565\u5de6" else "Slight Left"
    val biasStraight = if (language == Language.CHINESE) "\u76f4\u51fb" else "Straight"
    val biasSlightRight = if (language == Language.CHINESE) "\u7565\u53f3" else "Slight Right"
    val biasMediumRight = if (language == Language.CHINESE) "\u8f83\u53f3" else "Medium Right"
    val biasStrongRight = if (language == Language.CHINESE) "\u5f3a\u53f3" else "Strong Right"

    // History
    val strokeHistory = if (language == Language.CHINESE) "\u51fb\u7403\u8bb0\u5f55" else "Stroke History"
    /**
     * The count is inserted as a plain integer with no number-dependent wording in either
     * language.
     */
    val strokesRecorded = { count: Int ->
        if (language == Language.CHINESE) "\u5df2\u8bb0\u5f55 $count \u6b21\u51fb\u7403" else "$count strokes recorded"
    }
    /**
     * Formatting always uses Locale.US, whatever the language, so digits and rounding do not
     * depend on the device. %.0f drops the fraction with half-up rounding: 72.5f gives "Avg 73",
     * or "平均73" with no space in Chinese.
     */
    val avgLabel: (Float) -> String = { value ->
        String.format(Locale.US, if (language == Language.CHINESE) "平均%.0f" else "Avg %.0f", value)
    }
    val clear = if (language == Language.CHINESE) "\u6e05\u7a7a" else "Clear"
    val clearHistoryAction = if (language == Language.CHINESE) "清空记录" else "Clear History"
    val noStrokesRecordedYet = if (language == Language.CHINESE) "\u8fd8\u6ca1\u6709\u51fb\u7403\u8bb0\u5f55" else "No strokes recorded yet"
    val connectBandAndStartPracticing = if (language == Language.CHINESE) "\u8fde\u63a5\u4f60\u7684\u62e9\u6cf0\u624b\u73af\u5f00\u59cb\u7ec3\u4e60" else "Connect your Chase band to start practicing"
    /**
     * The value is printed as given and never scaled, so callers must pass a percentage from 0 to
     * 100. 87.6f gives "88% straight". A fraction such as 0.876f would round to "1% straight".
     * "%%" emits one literal percent sign.
     */
    val straightPercent: (Float) -> String = { value ->
        String.format(Locale.US, if (language == Language.CHINESE) "%.0f%% 直线" else "%.0f%% straight", value)
    }

    // Analysis
    val analysisTitle = if (language == Language.CHINESE) "\u6570\u636e\u5206\u6790" else "Data Analysis"
    val rangeRecent = if (language == Language.CHINESE) "当次击球" else "Current"
    val rangeShortTerm = if (language == Language.CHINESE) "短期" else "Short"
    val rangeLongTerm = if (language == Language.CHINESE) "长期" else "Long"
    val rangeCustom = if (language == Language.CHINESE) "自定义" else "Custom"
    /**
     * The 30 is literal text in both languages and does not follow any count set elsewhere. If the
     * size of the recent range changes, this label has to be edited by hand.
     */
    val rangeRecentDesc = if (language == Language.CHINESE) "最近 30 次" else "Last 30"
    val rangeShortTermDesc = if (language == Language.CHINESE) "今天" else "Today"
    val rangeLongTermDesc = if (language == Language.CHINESE) "全部" else "AllTime"
    val customRangeFrom = if (language == Language.CHINESE) "起始" else "From"
    val customRangeTo = if (language == Language.CHINESE) "结束" else "To"
    /**
     * This lambda and customRangeToDaysAgo produce identical text. They are separate so the From
     * and To wording can change independently. 0 gives "0 days ago".
     */
    val customRangeFromDaysAgo = { days: Int ->
        if (language == Language.CHINESE) "$days 天前" else "$days days ago"
    }
    val customRangeToDaysAgo = { days: Int ->
        if (language == Language.CHINESE) "$days 天前" else "$days days ago"
    }
    val analysisSelectedStrokes = { count: Int ->
        if (language == Language.CHINESE) "当前查看 $count 次击球" else "Viewing $count strokes"
    }
    /**
     * averageText is inserted verbatim after a comma, so the caller formats it first. With
     * avgLabel this gives, for example, "This range includes 12 strokes, Avg 73".
     */
    val analysisSelectionSummary = { count: Int, averageText: String ->
        if (language == Language.CHINESE) {
            "当前范围包含 $count 次击球，$averageText"
        } else {
            "This range includes $count strokes, $averageText"
        }
    }
    val chartStraightnessTrend = if (language == Language.CHINESE) "\u76f4\u7ebf\u5ea6\u8d8b\u52bf" else "Straightness Trend"
    val chartSpeedDistribution = if (language == Language.CHINESE) "\u901f\u5ea6\u5206\u5e03" else "Speed Distribution"
    val chartBiasScatter = if (language == Language.CHINESE) "\u504f\u5411\u6563\u70b9\u56fe" else "Bias Scatter"
    val chartHandRotationTrend = if (language == Language.CHINESE) "手腕旋转趋势" else "Wrist Rotation Trend"
    val chartHandRotationDistribution = if (language == Language.CHINESE) "手腕旋转分布" else "Wrist Rotation Distribution"
    val chartHandRotationVsStraightness = if (language == Language.CHINESE) "手腕旋转 vs 直线度" else "Wrist Rotation vs Straightness"
    val chartDirectionDistribution = if (language == Language.CHINESE) "方向分布" else "Direction Distribution"
    val chartPerformanceGrades = if (language == Language.CHINESE) "\u8868\u73b0\u8bc4\u7ea7" else "Performance Grades"
    val chartSpeedVsStraightness = if (language == Language.CHINESE) "\u901f\u5ea6 vs \u76f4\u7ebf\u5ea6" else "Speed vs Straightness"
    val statsSummaryTitle = if (language == Language.CHINESE) "统计概览" else "Summary"
    val statsAvgStraightness = if (language == Language.CHINESE) "平均直线度" else "Avg Straightness"
    val statsMaxStraightness = if (language == Language.CHINESE) "最高直线度" else "Max Straightness"
    val statsMinStraightness = if (language == Language.CHINESE) "最低直线度" else "Min Straightness"
    val statsStdDev = if (language == Language.CHINESE) "标准差" else "Std Dev"
    val statsAvgSpeed = if (language == Language.CHINESE) "平均速度" else "Avg Speed"
    val statsMaxSpeed = if (language == Language.CHINESE) "最高速度" else "Max Speed"
    val statsAvgHandRotation = if (language == Language.CHINESE) "平均手腕" else "Avg Wrist"
    val statsAvgAbsHandRotation = if (language == Language.CHINESE) "平均手腕偏差" else "Avg Wrist Deviation"
    val statsMaxAbsHandRotation = if (language == Language.CHINESE) "最大手腕偏差" else "Max Wrist Deviation"
    val statsTotalStrokes = if (language == Language.CHINESE) "总击球数" else "Total"
    val statsCenterRate = if (language == Language.CHINESE) "中心率" else "Center Rate"
    val statsMostCommonBias = if (language == Language.CHINESE) "主要偏向" else "Main Bias"
    val statsImprovementRate = if (language == Language.CHINESE) "改进率" else "Improvement"
    val suggestionTitle = if (language == Language.CHINESE) "智能建议" else "Smart Suggestions"
    val noDataForAnalysis = if (language == Language.CHINESE) "\u6682\u65e0\u53ef\u5206\u6790\u7684\u6570\u636e" else "No data available for analysis"
    val noDataForAnalysisDesc = if (language == Language.CHINESE) "\u8bf7\u5148\u5728\u5b9e\u65f6\u9875\u9762\u5efa\u7acb\u4e00\u8f6e\u8fde\u7eed\u51fb\u7403\u6837\u672c\uff0c\u7cfb\u7edf\u4f1a\u81ea\u52a8\u8fdb\u5165\u5206\u6790\u89c6\u56fe\u3002" else "Complete a sequence of strokes on Live first, and this view will switch into analysis mode automatically."

    // Settings
    val settings = if (language == Language.CHINESE) "\u8bbe\u7f6e" else "Settings"
    val firmwareUpdate = if (language == Language.CHINESE) "\u56fa\u4ef6\u66f4\u65b0" else "Firmware Update"
    val checkForUpdates = if (language == Language.CHINESE) "\u68c0\u67e5\u66f4\u65b0" else "Check for Updates"
    val installUpdate = if (language == Language.CHINESE) "\u5b89\u88c5\u66f4\u65b0" else "Install Update"
    val upToDate = if (language == Language.CHINESE) "\u6682\u65e0\u66f4\u65b0" else "Up to date"
    val releaseNotes = if (language == Language.CHINESE) "\u66f4\u65b0\u8bf4\u660e" else "Release Notes"
    val save = if (language == Language.CHINESE) "\u4fdd\u5b58" else "Save"
    val restoreDefaults = if (language == Language.CHINESE) "\u6062\u590d\u9884\u8bbe" else "Restore Defaults"
    val boundDevice = if (language == Language.CHINESE) "\u5df2\u7ed1\u5b9a\u8bbe\u5907" else "Bound Device"
    val batteryPercent = if (language == Language.CHINESE) "电量" else "Battery"
    val hapticModes = if (language == Language.CHINESE) "\u89e6\u78b0\u6a21\u5f0f" else "Haptic Modes"
    val ledModes = "LED"
    val noBias = if (language == Language.CHINESE) "\u6b63\u76f4" else "Straight"
    val leftBias = if (language == Language.CHINESE) "\u504f\u5de6" else "Left Bias"
    val rightBias = if (language == Language.CHINESE) "\u504f\u53f3" else "Right Bias"
    val normalMode = if (language == Language.CHINESE) "\u5e38\u89c4" else "Normal"
    val lowBatteryMode = if (language == Language.CHINESE) "\u4f4e\u7535\u91cf" else "Low Battery"
    val chargingMode = if (language == Language.CHINESE) "\u5145\u7535\u4e2d" else "Charging"
    val chargedMode = if (language == Language.CHINESE) "\u5145\u6ee1" else "Charged"
    val effect = if (language == Language.CHINESE) "\u6548\u679c" else "Effect"
    val effectSolid = if (language == Language.CHINESE) "\u5e38\u4eae" else "Solid"
    val effectBlink = if (language == Language.CHINESE) "\u95ea\u70c1" else "Blink"
    val effectBreathe = if (language == Language.CHINESE) "\u547c\u5438" else "Breathe"
    val pulseCount = if (language == Language.CHINESE) "\u8109\u51b2\u6b21\u6570" else "Pulse Count"
    val amplitude = if (language == Language.CHINESE) "\u5f3a\u5ea6" else "Amplitude"
    val onMs = if (language == Language.CHINESE) "\u5f00" else "On"
    val offMs = if (language == Language.CHINESE) "\u5173" else "Off"

    // Bind Success
    val bindSuccessTitle = if (language == Language.CHINESE) "\u7ed1\u5b9a\u6210\u529f" else "Binding Successful"
    val bindSuccessDescription = if (language == Language.CHINESE) "\u4f60\u7684 Chase \u8bbe\u5907\u5df2\u7ecf\u6210\u529f\u7ed1\u5b9a" else "Your Chase device has been successfully bound"
    /**
     * The serial is appended unchanged after a fixed separator character. The same separator is
     * used in both languages.
     */
    val bindSuccessDeviceId = { serial: String ->
        if (language == Language.CHINESE) "\u8bbe\u5907\u5e8f\u5217\u53f7 \u2022 $serial" else "Device ID \u2022 $serial"
    }
    val continueAction = if (language == Language.CHINESE) "\u7ee7\u7eed" else "Continue"

    // Bind Consent
    val consentTitle = if (language == Language.CHINESE) "\u5f00\u542f\u7528\u6237\u5171\u4eab" else "Enable user data sharing"
    val consentDescription = if (language == Language.CHINESE) "\u7ed1\u5b9a\u8bbe\u5907\u540e\uff0cWeldaLia \u9700\u8981\u5f00\u542f\u4ee5\u4e0b\u6570\u636e\u5171\u4eab\u6388\u6743\u3002" else "After pairing your device, WeldaLia needs your permission for these data-sharing features."
    val consentCoreServicesNote = if (language == Language.CHINESE) "\u6838\u5fc3\u529f\u80fd\uff1a\u5b9e\u65f6\u63a5\u6536\u51fb\u7403\u6570\u636e\u5e76\u540c\u6b65\u4e91\u7aef\u8bb0\u5f55\uff0c\u4ee5\u53ca\u7ba1\u7406\u5728\u7ebf\u56fa\u4ef6\u66f4\u65b0\u3002" else "Core services include real-time stroke reception, cloud record sync, and online firmware update management."
    val notNow = if (language == Language.CHINESE) "\u6682\u4e0d\u540c\u610f" else "Not Now"
    /**
     * This shows the same text as continueAction. It is a separate field so the consent button can
     * be reworded on its own.
     */
    val allow = if (language == Language.CHINESE) "\u7ee7\u7eed" else "Continue"

    // Bind Screen
    val bindTitle = if (language == Language.CHINESE) "\u8bbe\u5907\u914d\u5bf9" else "Device Binding"
    val bindStep1 = if (language == Language.CHINESE) "\u7b2c 1 \u6b65 \u6253\u5f00\u624b\u673a\u84dd\u7259\u5e76\u786e\u4fdd\u8bbe\u5907\u9760\u8fd1" else "Step 1 Turn on phone Bluetooth and keep the device nearby."
    val bindStep2 = if (language == Language.CHINESE) "\u7b2c 2 \u6b65 \u957f\u6309\u8bbe\u5907\u6309\u952e\u76f4\u5230\u9ec4\u706f\u4eae\u8d77" else "Step 2 Long-press the device button until the yellow light turns on."
    val bindBeforePairing = if (language == Language.CHINESE) "\u5f00\u59cb\u914d\u5bf9\u524d\uff0c\u8bf7\u5148\u5b8c\u6210\u4e0a\u8ff0\u4e24\u6b65\u3002" else "Complete the two steps above before starting the pairing process."
    val scanNearbyDevices = if (language == Language.CHINESE) "\u626b\u63cf\u9644\u8fd1\u8bbe\u5907" else "Scan Nearby Devices"
    val scanningNearbyDevices = if (language == Language.CHINESE) "\u6b63\u5728\u626b\u63cf\u9644\u8fd1\u8bbe\u5907\uff0c\u8bf7\u4fdd\u6301\u8bbe\u5907\u9760\u8fd1..." else "Scanning for nearby devices. Keep the device close..."
    val nearbyDevices = if (language == Language.CHINESE) "\u9644\u8fd1\u8bbe\u5907" else "Nearby Devices"
    val noNearbyDevicesListed = if (language == Language.CHINESE) "\u626b\u63cf\u67091\u79cd\uff0c\u70b9\u51fb\u4e0b\u65b9\u8bbe\u5907\u5373\u53ef\u5f00\u59cb\u914d\u5bf9\u3002" else "After scanning 1 device, tap the device below to start pairing."
    val scanQr = if (language == Language.CHINESE) "\u626b\u63cf\u4e8c\u7ef4\u7801" else "Scan QR"
    val manualDeviceIdHint = if (language == Language.CHINESE) "\u81ea\u52a8\u626b\u63cf\u672a\u8bc6\u522b\u65f6\uff0c\u53ef\u76f4\u63a5\u6267\u884c\u66f4\u7a33\u5b9a\u7684\u4e8c\u7ef4\u7801\u914d\u5bf9\u3002" else "If the scan did not find your device, use QR pairing for a more stable flow."
    val deviceIdLabel = if (language == Language.CHINESE) "\u8bbe\u5907 ID" else "Device ID"
    val pairSelectedDevice = if (language == Language.CHINESE) "\u914d\u5bf9\u8bbe\u5907" else "Pair Device"
    val selectNearbyDeviceFirst = if (language == Language.CHINESE) "\u8bf7\u5148\u6279\u51c6\u84dd\u7259\u6743\u9650\uff0c\u6216\u70b9\u51fb\u4e0b\u65b9\u626b\u7801\u6309\u94ae\u8fdb\u884c\u4e8c\u7ef4\u7801\u914d\u5bf9\u3002" else "Grant Bluetooth access first, or tap Scan QR below for QR pairing."
    val qrInvalidDeviceId = if (language == Language.CHINESE) "\u4e8c\u7ef4\u7801\u4e2d\u6ca1\u6709\u627e\u5230\u6709\u6548\u7684\u8bbe\u5907 ID\u3002" else "No valid device ID was found in the QR code."
    val cameraPermissionRequired = if (language == Language.CHINESE) "需要相机权限才能扫描二维码。" else "Camera permission is required to scan QR codes."
    val scanQrPrompt = if (language == Language.CHINESE) "将二维码对准取景框" else "Align the QR code within the frame"
    val scanningNearbyCueAlert = if (language == Language.CHINESE) "正在扫描附近的 CueAlert 设备..." else "Scanning for nearby CueAlert devices..."
    val pairedDeviceNotFound = if (language == Language.CHINESE) "未找到已配对的设备。" else "Paired device not found."
    val pairingVerificationFailed = if (language == Language.CHINESE) "配对验证失败，请重试。" else "Pairing verification failed. Please try again."
    val deviceConnectedSuccess = if (language == Language.CHINESE) "设备连接成功" else "Device connected successfully"
    val searchingBoundDevice = if (language == Language.CHINESE) "正在搜索已绑定设备..." else "Searching for bound device..."
    val connectingBoundDevice = if (language == Language.CHINESE) "正在连接已绑定设备..." else "Connecting to bound device..."
    val pairingInProgressTitle = if (language == Language.CHINESE) "正在配对" else "Pairing in Progress"
    val pairingInProgressDescription = if (language == Language.CHINESE) "请保持设备靠近手机，配对完成前不要离开此页面。" else "Keep the device close to your phone and stay on this screen until pairing completes."
    val pairingInProgressTip = if (language == Language.CHINESE) "如果长时间未完成，请重新长按设备按键。" else "If pairing takes too long, long-press the device button again."
    val noNearbyCueAlertFound = if (language == Language.CHINESE) "未发现附近的 CueAlert 设备" else "No nearby CueAlert device found"
    /**
     * The address is inserted unchanged after the prefix; nothing here shortens or validates it.
     */
    val selectedAddress = { address: String ->
        if (language == Language.CHINESE) "已选择：$address" else "Selected: $address"
    }
    val selectedBadge = if (language == Language.CHINESE) "已选" else "Selected"
    val tapToPair = if (language == Language.CHINESE) "点击配对" else "Tap to pair"
    /**
     * rssi is printed as the signed integer it receives, so a typical reading of -67 appears as
     * "Signal -67 dBm".
     */
    val signalStrength = { rssi: Int ->
        if (language == Language.CHINESE) "信号 $rssi dBm" else "Signal $rssi dBm"
    }

    // Live link status
    val liveLink = if (language == Language.CHINESE) "\u5b9e\u65f6\u8054\u52a8" else "Live Link"
    val liveStatusDevice = if (language == Language.CHINESE) "设备" else "Dev"
    val liveStatusPhase = if (language == Language.CHINESE) "状态" else "Phase"
    val liveStatusSignal = if (language == Language.CHINESE) "信号" else "Sig"
    val liveStatusSample = if (language == Language.CHINESE) "样本" else "Samp"
    /**
     * Both branches give the same text; the conditional only keeps the pattern used by the other
     * fields.
     */
    val liveStatusImu = if (language == Language.CHINESE) "IMU" else "IMU"
    val liveStatusHaptic = if (language == Language.CHINESE) "震动" else "Haptic"
    val ready = if (language == Language.CHINESE) "就绪" else "Ready"
    val waiting = if (language == Language.CHINESE) "等待" else "Wait"
    /**
     * The English phase labels are abbreviated, such as "Conn" and "Disc", while the Chinese uses
     * full words. The connectionBadge values below name the same states in fuller form.
     */
    val phaseDisconnected = if (language == Language.CHINESE) "断开" else "Off"
    val phaseScanning = if (language == Language.CHINESE) "扫描" else "Scan"
    val phaseConnecting = if (language == Language.CHINESE) "连接中" else "Conn"
    val phaseDiscoveringServices = if (language == Language.CHINESE) "发现服务" else "Disc"
    val phaseSubscribing = if (language == Language.CHINESE) "订阅" else "Sub"
    val phaseConnected = if (language == Language.CHINESE) "已连接" else "On"
    val phaseError = if (language == Language.CHINESE) "错误" else "Err"

    // Connection controls
    val connectActionStopScan = if (language == Language.CHINESE) "停止扫描" else "Stop Scan"
    val connectActionCancel = if (language == Language.CHINESE) "取消连接" else "Cancel"
    val connectActionDisconnect = if (language == Language.CHINESE) "断开连接" else "Disconnect"
    val connectActionConnectBand = if (language == Language.CHINESE) "连接手环" else "Connect Band"
    /**
     * These badges cover the same connection states as the phase labels above, with longer English
     * text. connected and disconnected at the top use the same wording as the matching badges.
     */
    val connectionBadgeConnected = if (language == Language.CHINESE) "已连接" else "Connected"
    val connectionBadgeScanning = if (language == Language.CHINESE) "扫描中" else "Scanning"
    val connectionBadgeConnecting = if (language == Language.CHINESE) "连接中" else "Connecting"
    val connectionBadgeDiscovering = if (language == Language.CHINESE) "发现服务" else "Discovering"
    val connectionBadgeSubscribing = if (language == Language.CHINESE) "启动通知" else "Starting"
    val connectionBadgeError = if (language == Language.CHINESE) "错误" else "Error"
    val connectionBadgeDisconnected = if (language == Language.CHINESE) "未连接" else "Disconnected"

    // Settings Language Section
    val languageSectionTitle = if (language == Language.CHINESE) "\u9009\u62e9\u8bed\u8a00" else "Choose Language"
    val languageSectionDescription = if (language == Language.CHINESE) "\u5207\u6362\u540e\u9875\u9762\u4f1a\u7acb\u5373\u6539\u4e3a\u5bf9\u5e94\u8f6f\u4ef6\u6587\u6848\u3002" else "After switching, the app immediately updates all software-side labels."

    // Settings Device Section
    val deviceSectionTitle = if (language == Language.CHINESE) "\u5df2\u7ed1\u5b9a\u8bbe\u5907" else "Bound Device"
    val bleMacLabel = if (language == Language.CHINESE) "\u84dd\u7259 MAC" else "BLE MAC"
    val firmwareLabel = if (language == Language.CHINESE) "\u56fa\u4ef6" else "Firmware"
    val hardwareLabel = if (language == Language.CHINESE) "\u786c\u4ef6" else "Hardware"
    val authLabel = if (language == Language.CHINESE) "\u9274\u6743" else "Auth"
    val unbindCurrentDevice = if (language == Language.CHINESE) "\u89e3\u7ed1\u5f53\u524d\u8bbe\u5907" else "Unbind Current Device"
    val unbindDescription = if (language == Language.CHINESE) "\u89e3\u7ed1\u540e\uff0c\u540e\u7eed\u9700\u8981\u91cd\u65b0\u626b\u7801\u914d\u5bf9\u624d\u80fd\u518d\u6b21\u5173\u8054\u8bbe\u5907\u3002" else "After unbinding, pair again by scanning QR to reconnect the device."

    val firmwareModeTitle = if (language == Language.CHINESE) "\u56fa\u4ef6\u7248\u672c" else "Firmware Version"
    val firmwareModeDescription = if (language == Language.CHINESE) "\u4f60\u53ef\u4ee5\u9009\u62e9 chase \u6e38\u673a\u56fa\u4ef6\u7248\u672c\uff0c\u4fdd\u5b58\u540e\u4f1a\u8bb0\u589e\u5bf9\u5e94\u7684\u7e41\u7f8e\u6ce2\u52a8\u6a21\u5f0f\u8120\u8c31\u3002" else "Choose a chase firmware version. Saving updates the matching Bayesian vibration-mode signature spectrum."
    /**
     * The count of three LED slots is literal text in both languages, like the 30 above.
     */
    val operatingModeSaveHint = if (language == Language.CHINESE) "保存后会按新模式的判决阈值自动更新中间 3 条震动模式 LED。" else "After saving, the middle 3 LED vibration slots are updated according to the new operating mode thresholds."
    val firmwareCurrentLabel = if (language == Language.CHINESE) "\u5f53\u524d\u56fa\u4ef6" else "Current Firmware"
    val firmwareLatestLabel = if (language == Language.CHINESE) "\u6700\u65b0\u56fa\u4ef6" else "Latest Firmware"
    val firmwareInstallBlockedLatest = if (language == Language.CHINESE) "\u5f53\u524d\u4efd\u43bd\u91cf\u6210\u91cf\u540c" else "Equal key to share presence"
    val firmwareInstallRequirement = if (language == Language.CHINESE) "\u5fc5\u987b\u8fde\u63a5\u84dd\u7259\u624b\u673b\u624d\u80fd\u5347\u7ea7" else "Bluetooth phone connection required"

    val thresholdTitle = if (language == Language.CHINESE) "判决阈值" else "Decision Thresholds"
    /**
     * The 0 to 1 range exists here only as displayed text; nothing in this class enforces it.
     */
    val thresholdDescription = if (language == Language.CHINESE) "识别为击球和识别为偏向时的阈值可在 0-1 区间内自由设置。" else "Thresholds for stroke and bias recognition can be set freely between 0 and 1."
    val strokePresenceThreshold = if (language == Language.CHINESE) "识别为击球的阈值" else "Stroke Recognition Threshold"
    val biasPresenceThreshold = if (language == Language.CHINESE) "识别为偏向的阈值" else "Bias Recognition Threshold"
    val thresholdHint = if (language == Language.CHINESE) "击球阈值越小识别越敏感，偏向阈值越小统计越多偏向。" else "A lower stroke threshold detects more strokes; a lower bias threshold counts more bias events."
    val signaturePrefix = if (language == Language.CHINESE) "当前指纹" else "Signature"
    val quickSuitesTitle = if (language == Language.CHINESE) "模式轮廓" else "Mode Contours"
    val quickSuitesDescription = if (language == Language.CHINESE) "三个窗口分别展示当前配置模式下的震动后 IMU 峰峰值、能量和熵；轮廓为连续贝叶斯分布等高线，红 X 是训练样本均值。" else "Three windows show vibration-to-IMU peak-to-peak, energy, and entropy for the active mode. Contours are smooth Bayesian distributions, and the red X is the training mean."
    val contourLabel = if (language == Language.CHINESE) "均值" else "Mean"
    val previewAction = if (language == Language.CHINESE) "预览" else "Preview"
    val applyToAll = if (language == Language.CHINESE) "应用到全部" else "Apply All"
    val previewHint = if (language == Language.CHINESE) "点击预览后保持手柄静止，设备会按该模式播放一次震动。" else "Tap Preview and keep the controller still while the device plays one vibration for that mode."

    // Unbind Dialog
    val unbindDialogTitle = if (language == Language.CHINESE) "\u89e3\u7ed1\u5f53\u524d\u8bbe\u5907\u7684\u6cd5\u4e49\u5382\u5546\u76f4\u8fde\u8bbe\u5907" else "Unbind current device from original vendor?"
    val unbindDialogMessage = if (language == Language.CHINESE) "\u7acb\u5373\u89e3\u7ed1\u8bbe\u5907\u540e\u5c06\u65e0\u6cd5\u4f7f\u7528\u547c\u53eb\u6559\u7ec3\u529f\u80fd§" else "Unbinding now will disable the coach call function."
    val unbindConfirm = if (language == Language.CHINESE) "\u5f3a\u5236\u89e3\u7ed1" else "Force Unbind"
    val cancelAction = if (language == Language.CHINESE) "\u53d6\u6d88" else "Cancel"

    // Haptic Identity
    val muted = if (language == Language.CHINESE) "\u9759\u97f3" else "Muted"
    val hapticIdentityTitle = if (language == Language.CHINESE) "\u89e6\u611f\u8bc6\u522b" else "Haptic Identity"
    val hapticIdentityClear = if (language == Language.CHINESE) "\u6e05\u6670" else "Clear"
    val hapticIdentityDistinct = if (language == Language.CHINESE) "\u53ef\u533a\u5206" else "Distinct"
    val hapticIdentityClose = if (language == Language.CHINESE) "\u8f83\u63a5\u8fd1" else "Close"
    val hapticIdentityTooSimilar = if (language == Language.CHINESE) "\u8fc7\u4e8e\u76f8\u4f3c" else "Too Similar"
    val hapticIdentityClearTip = if (language == Language.CHINESE) "\u5f53\u524d\u7edf\u8ba1\u95f4\u9694\u8db3\u591f\u6e05\u6670\uff0c\u7528\u6237\u9002\u754c\u6027\u826f\u597d\u3002" else "Current statistical separation is clear enough for users to distinguish."
    val hapticIdentityDistinctTip = if (language == Language.CHINESE) "\u5f53\u524d\u95f4\u8ddd\u8db3\u4ee5\u533a\u5206\uff0c\u4f46\u53ef\u8003\u8651\u8c03\u6574\u524d\u771f\u5f3a\u5ea6\u63d0\u5347\u88d5\u58a4\u72ec\u7acb\u6027\u3002" else "Separation is good enough, but adjusting front-face intensity can improve personal identity."
    val hapticIdentityCloseTip = if (language == Language.CHINESE) "\u5f53\u524d\u95f4\u8ddd\u5728\u8fb9\u754c\u72b6\u6001\uff0c\u9700\u8c03\u6574\u9891\u7387/\u66f0\u529b/\u65f6\u5e8f\u3002" else "Separation is borderline; adjust frequency, pressure, or timing."
    val hapticIdentityTooSimilarTip = if (language == Language.CHINESE) "\u5f53\u524d\u91cd\u53e0\u65e0\u6cd5\u53ef\u9760\u533a\u5206\uff0c\u5efa\u8bae\u5168\u8bcd\u6821\u51c6\u3002" else "The current overlap cannot be trusted reliably; calibrate the full vocabulary."
    val hapticIdentityClosestTo = { label: String ->
        if (language == Language.CHINESE) "\u6700\u63a5\u8fd1: $label" else "Closest: $label"
    }

    // Sharing
    val shareDiagnosticLogChooser = if (language == Language.CHINESE) "\u5206\u4eab\u8bca\u65ad\u5305" else "Share Diagnostic Bundle"
}
