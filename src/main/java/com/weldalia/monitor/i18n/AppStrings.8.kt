package com.weldalia.monitor.i18n

/**
 * Holds every piece of user-facing text for one Language, one instance per language. Plain labels
 * are String properties, and values that need numbers or names filled in are formatter functions,
 * such as handRotationValue taking a Float or analysisSelectionSummary taking an Int and a String.
 * As a data class, equals, toString, copy and the componentN functions are still generated over
 * every primary-constructor property, private ones included, even though hashCode below is written
 * by hand.
 */
data class AppStrings(
    val language: Language,
    val appName: String,
    val appSubtitle: String,
    val connected: String,
    val disconnected: String,
    val tabDashboard: String,
    val tabHistory: String,
    val tabAnalysis: String,
    val tabSettings: String,
    val tabDashboardIcon: String,
    val tabHistoryIcon: String,
    val tabAnalysisIcon: String,
    val tabSettingsIcon: String,
    val waitingForStrokeData: String,
    val waitingForNextStrokeEvent: String,
    val strokeBias: String,
    val strokeBiasExplanationTitle: String,
    val strokeBiasExplanationBody: String,
    val handRotationTitle: String,
    val handRotationExplanationTitle: String,
    val handRotationExplanationBody: String,
    val handRotationInternal: String,
    val handRotationExternal: String,
    val handRotationNeutral: String,
    val handRotationValue: (Float) -> String,
    val recentStrokes: String,
    val straightness: String,
    val speed: String,
    val speedUnit: String,
    val accel: String,
    val accelUnit: String,
    val avg: String,
    val avgUnit: String,
    val biasLeft: String,
    val biasRight: String,
    val directionLeft: String,
    val directionRight: String,
    val directionUp: String,
    val directionDown: String,
    val directionCenter: String,
    val biasScoreLabel: String,
    val biasStrongLeft: String,
    val biasMediumLeft: String,
    val biasSlightLeft: String,
    val biasStraight: String,
    val biasSlightRight: String,
    val biasMediumRight: String,
    val biasStrongRight: String,
    val strokeHistory: String,
    val strokesRecorded: (Int) -> String,
    val avgLabel: (Float) -> String,
    val clear: String,
    val clearHistoryAction: String,
    val noStrokesRecordedYet: String,
    val connectBandAndStartPracticing: String,
    val straightPercent: (Float) -> String,
    val analysisTitle: String,
    val rangeRecent: String,
    val rangeShortTerm: String,
    val rangeLongTerm: String,
    val rangeCustom: String,
    val rangeRecentDesc: String,
    val rangeShortTermDesc: String,
    val rangeLongTermDesc: String,
    val customRangeFrom: String,
    val customRangeTo: String,
    val customRangeFromDaysAgo: (Int) -> String,
    val customRangeToDaysAgo: (Int) -> String,
    val analysisSelectedStrokes: (Int) -> String,
    val analysisSelectionSummary: (Int, String) -> String,
    val chartStraightnessTrend: String,
    val chartSpeedDistribution: String,
    val chartBiasScatter: String,
    val chartHandRotationTrend: String,
    val chartHandRotationDistribution: String,
    val chartHandRotationVsStraightness: String,
    val chartDirectionDistribution: String,
    val chartPerformanceGrades: String,
    val chartSpeedVsStraightness: String,
    val statsSummaryTitle: String,
    val statsAvgStraightness: String,
    val statsMaxStraightness: String,
    val statsMinStraightness: String,
    val statsStdDev: String,
    val statsAvgSpeed: String,
    val statsMaxSpeed: String,
    val statsAvgHandRotation: String,
    val statsAvgAbsHandRotation: String,
    val statsMaxAbsHandRotation: String,
    val statsTotalStrokes: String,
    val statsCenterRate: String,
    val statsMostCommonBias: String,
    val statsImprovementRate: String,
    val suggestionTitle: String,
    val noDataForAnalysis: String,
    val noDataForAnalysisDesc: String,
    val settings: String,
    val firmwareUpdate: String,
    val checkForUpdates: String,
    val installUpdate: String,
    val upToDate: String,
    val releaseNotes: String,
    val save: String,
    val restoreDefaults: String,
    val boundDevice: String,
    val batteryPercent: String,
    val hapticModes: String,
    val ledModes: String,
    val noBias: String,
    val leftBias: String,
    val rightBias: String,
    val normalMode: String,
    val lowBatteryMode: String,
    val chargingMode: String,
    val chargedMode: String,
    val effect: String,
    val effectSolid: String,
    val effectBlink: String,
    val effectBreathe: String,
    val pulseCount: String,
    val amplitude: String,
    val onMs: String,
    val offMs: String,
    val bindSuccessTitle: String,
    val bindSuccessDescription: String,
    val bindSuccessDeviceId: (String) -> String,
    val continueAction: String,
    val consentTitle: String,
    val consentDescription: String,
    val consentCoreServicesNote: String,
    val notNow: String,
    val allow: String,
    val bindTitle: String,
    val bindStep1: String,
    val bindStep2: String,
    val bindBeforePairing: String,
    val scanNearbyDevices: String,
    val scanningNearbyDevices: String,
    val nearbyDevices: String,
    val noNearbyDevicesListed: String,
    val scanQr: String,
    val manualDeviceIdHint: String,
    private val deviceIdLabel: String,
    val pairSelectedDevice: String,
    val selectNearbyDeviceFirst: String,
    val qrInvalidDeviceId: String,
    val cameraPermissionRequired: String,
    val scanQrPrompt: String,
    val scanningNearbyCueAlert: String,
    val pairedDeviceNotFound: String,
    val pairingVerificationFailed: String,
    val deviceConnectedSuccess: String,
    val searchingBoundDevice: String,
    val connectingBoundDevice: String,
    val pairingInProgressTitle: String,
    val pairingInProgressDescription: String,
    val pairingInProgressTip: String,
    val noNearbyCueAlertFound: String,
    val selectedAddress: (String) -> String,
    val selectedBadge: String,
    val tapToPair: String,
    val signalStrength: (Int) -> String,
    val liveLink: String,
    val liveStatusDevice: String,
    val liveStatusPhase: String,
    val liveStatusSignal: String,
    val liveStatusSample: String,
    val liveStatusImu: String,
    val liveStatusHaptic: String,
    val ready: String,
    val waiting: String,
    private val phaseDisconnected: String,
    private val phaseScanning: String,
    private val phaseConnecting: String,
    private val phaseDiscoveringServices: String,
    private val phaseSubscribing: String,
    private val phaseConnected: String,
    private val phaseError: String,
    private val connectActionStopScan: String,
    private val connectActionCancel: String,
    private val connectActionDisconnect: String,
    private val connectActionConnectBand: String,
    private val connectionBadgeConnected: String,
    private val connectionBadgeScanning: String,
    private val connectionBadgeConnecting: String,
    private val connectionBadgeDiscovering: String,
    private val connectionBadgeSubscribing: String,
    private val connectionBadgeError: String,
    private val connectionBadgeDisconnected: String,
    private val languageSectionTitle: String,
    private val languageSectionDescription: String,
    private val deviceSectionTitle: String,
    private val bleMacLabel: String,
    private val firmwareLabel: String,
    private val hardwareLabel: String,
    private val authLabel: String,
    private val unbindCurrentDevice: String,
    private val unbindDescription: String,
    private val firmwareModeTitle: String,
    private val firmwareModeDescription: String,
    private val operatingModeSaveHint: String,
    private val firmwareCurrentLabel: String,
    private val firmwareLatestLabel: String,
    private val firmwareInstallBlockedLatest: String,
    private val firmwareInstallRequirement: String,
    private val thresholdTitle: String,
    private val thresholdDescription: String,
    private val strokePresenceThreshold: String,
    private val biasPresenceThreshold: String,
    private val thresholdHint: String,
    private val signaturePrefix: String,
    private val quickSuitesTitle: String,
    private val quickSuitesDescription: String,
    private val contourLabel: String,
    private val previewAction: String,
    private val applyToAll: String,
    private val previewHint: String,
    private val unbindDialogTitle: String,
    private val unbindDialogMessage: String,
    private val unbindConfirm: String,
    private val cancelAction: String,
    private val muted: String,
    private val hapticIdentityTitle: String,
    private val hapticIdentityClear: String,
    private val hapticIdentityDistinct: String,
    private val hapticIdentityClose: String,
    private val hapticIdentityTooSimilar: String,
    private val hapticIdentityClearTip: String,
    private val hapticIdentityDistinctTip: String,
    private val hapticIdentityCloseTip: String,
    private val hapticIdentityTooSimilarTip: String,
    private val hapticIdentityClosestTo: (String) -> String,
    private val shareDiagnosticLogChooser: String,
) {
    // Because hashCode is declared here, the compiler does not generate one, but equals is still
    // generated. The rule this method must keep is that two instances equal under the generated
    // equals give the same hash. It keeps it by hashing only primary-constructor properties, each
    // with its own hashCode, which matches how equals compares them. Hashing anything equals does
    // not compare, such as a computed value or a non-constructor property, would break that rule.
    override fun hashCode(): Int {
        // Language seeds the accumulator. Each following line multiplies the running value by 31
        // and adds the next property's hash, so the position of a property changes the result. For
        // example, with only two string fields holding "a" and "b", the hash is 31 * 97 + 98 =
        // 3105, and swapping them gives 31 * 98 + 97 = 3135. Reordering lines therefore changes
        // hash values but never breaks the contract.
        var result = language.hashCode()
        // Every property is a non-null type, so hashCode() is called directly with no null branch.
        // Int arithmetic wraps silently on overflow, which is expected here because only the final
        // bit pattern matters.
        result = 31 * result + appName.hashCode()
        result = 31 * result + appSubtitle.hashCode()
        result = 31 * result + connected.hashCode()
        result = 31 * result + disconnected.hashCode()
        result = 31 * result + tabDashboard.hashCode()
        result = 31 * result + tabHistory.hashCode()
        result = 31 * result + tabAnalysis.hashCode()
        result = 31 * result + tabSettings.hashCode()
        result = 31 * result + tabDashboardIcon.hashCode()
        result = 31 * result + tabHistoryIcon.hashCode()
        result = 31 * result + tabAnalysisIcon.hashCode()
        result = 31 * result + tabSettingsIcon.hashCode()
        result = 31 * result + waitingForStrokeData.hashCode()
        result = 31 * result + waitingForNextStrokeEvent.hashCode()
        result = 31 * result + strokeBias.hashCode()
        result = 31 * result + strokeBiasExplanationTitle.hashCode()
        result = 31 * result + strokeBiasExplanationBody.hashCode()
        result = 31 * result + handRotationTitle.hashCode()
        result = 31 * result + handRotationExplanationTitle.hashCode()
        result = 31 * result + handRotationExplanationBody.hashCode()
        result = 31 * result + handRotationInternal.hashCode()
        result = 31 * result + handRotationExternal.hashCode()
        result = 31 * result + handRotationNeutral.hashCode()
        // This is the first function-typed property. Its hash comes from the function object
        // itself, not from the text it would produce for a given Float. Two instances built with
        // separately created lambdas can therefore differ both in equals and in hash, even if the
        // lambdas format identically. The same holds for every other formatter property below.
        result = 31 * result + handRotationValue.hashCode()
        result = 31 * result + recentStrokes.hashCode()
        result = 31 * result + straightness.hashCode()
        result = 31 * result + speed.hashCode()
        result = 31 * result + speedUnit.hashCode()
        result = 31 * result + accel.hashCode()
        result = 31 * result + accelUnit.hashCode()
        result = 31 * result + avg.hashCode()
        result = 31 * result + avgUnit.hashCode()
        result = 31 * result + biasLeft.hashCode()
        result = 31 * result + biasRight.hashCode()
        result = 31 * result + directionLeft.hashCode()
        result = 31 * result + directionRight.hashCode()
        result = 31 * result + directionUp.hashCode()
        result = 31 * result + directionDown.hashCode()
        result = 31 * result + directionCenter.hashCode()
        result = 31 * result + biasScoreLabel.hashCode()
        result = 31 * result + biasStrongLeft.hashCode()
        result = 31 * result + biasMediumLeft.hashCode()
        result = 31 * result + biasSlightLeft.hashCode()
        result = 31 * result + biasStraight.hashCode()
        result = 31 * result + biasSlightRight.hashCode()
        result = 31 * result + biasMediumRight.hashCode()
        result = 31 * result + biasStrongRight.hashCode()
        result = 31 * result + strokeHistory.hashCode()
        // strokesRecorded, avgLabel and straightPercent are formatter functions, so their
        // contribution follows the function object's own hashCode, not any formatted output.
        result = 31 * result + strokesRecorded.hashCode()
        result = 31 * result + avgLabel.hashCode()
        result = 31 * result + clear.hashCode()
        result = 31 * result + clearHistoryAction.hashCode()
        result = 31 * result + noStrokesRecordedYet.hashCode()
        result = 31 * result + connectBandAndStartPracticing.hashCode()
        result = 31 * result + straightPercent.hashCode()
        result = 31 * result + analysisTitle.hashCode()
        result = 31 * result + rangeRecent.hashCode()
        result = 31 * result + rangeShortTerm.hashCode()
        result = 31 * result + rangeLongTerm.hashCode()
        result = 31 * result + rangeCustom.hashCode()
        result = 31 * result + rangeRecentDesc.hashCode()
        result = 31 * result + rangeShortTermDesc.hashCode()
        result = 31 * result + rangeLongTermDesc.hashCode()
        result = 31 * result + customRangeFrom.hashCode()
        result = 31 * result + customRangeTo.hashCode()
        // customRangeFromDaysAgo, customRangeToDaysAgo, analysisSelectedStrokes and
        // analysisSelectionSummary are function-typed, so the same object-based hashing applies to
        // them.
        result = 31 * result + customRangeFromDaysAgo.hashCode()
        result = 31 * result + customRangeToDaysAgo.hashCode()
        result = 31 * result + analysisSelectedStrokes.hashCode()
        result = 31 * result + analysisSelectionSummary.hashCode()
        result = 31 * result + chartStraightnessTrend.hashCode()
        result = 31 * result + chartSpeedDistribution.hashCode()
        result = 31 * result + chartBiasScatter.hashCode()
        result = 31 * result + chartHandRotationTrend.hashCode()
        result = 31 * result + chartHandRotationDistribution.hashCode()
        result = 31 * result + chartHandRotationVsStraightness.hashCode()
        result = 31 * result + chartDirectionDistribution.hashCode()
        result = 31 * result + chartPerformanceGrades.hashCode()
        result = 31 * result + chartSpeedVsStraightness.hashCode()
        result = 31 * result + statsSummaryTitle.hashCode()
        result = 31 * result + statsAvgStraightness.hashCode()
        result = 31 * result + statsMaxStraightness.hashCode()
        result = 31 * result + statsMinStraightness.hashCode()
        result = 31 * result + statsStdDev.hashCode()
        result = 31 * result + statsAvgSpeed.hashCode()
        result = 31 * result + statsMaxSpeed.hashCode()
        result = 31 * result + statsAvgHandRotation.hashCode()
        result = 31 * result + statsAvgAbsHandRotation.hashCode()
        result = 31 * result + statsMaxAbsHandRotation.hashCode()
        result = 31 * result + statsTotalStrokes.hashCode()
        result = 31 * result + statsCenterRate.hashCode()
        result = 31 * result + statsMostCommonBias.hashCode()
        result = 31 * result + statsImprovementRate.hashCode()
        result = 31 * result + suggestionTitle.hashCode()
        result = 31 * result + noDataForAnalysis.hashCode()
        result = 31 * result + noDataForAnalysisDesc.hashCode()
        result = 31 * result + settings.hashCode()
        result = 31 * result + firmwareUpdate.hashCode()
        result = 31 * result + checkForUpdates.hashCode()
        result = 31 * result + installUpdate.hashCode()
        result = 31 * result + upToDate.hashCode()
        result = 31 * result + releaseNotes.hashCode()
        result = 31 * result + save.hashCode()
        result = 31 * result + restoreDefaults.hashCode()
        result = 31 * result + boundDevice.hashCode()
        result = 31 * result + batteryPercent.hashCode()
        result = 31 * result + hapticModes.hashCode()
        result = 31 * result + ledModes.hashCode()
        result = 31 * result + noBias.hashCode()
        result = 31 * result + leftBias.hashCode()
        result = 31 * result + rightBias.hashCode()
        result = 31 * result + normalMode.hashCode()
        result = 31 * result + lowBatteryMode.hashCode()
        result = 31 * result + chargingMode.hashCode()
        result = 31 * result + chargedMode.hashCode()
        result = 31 * result + effect.hashCode()
        result = 31 * result + effectSolid.hashCode()
        result = 31 * result + effectBlink.hashCode()
        result = 31 * result + effectBreathe.hashCode()
        result = 31 * result + pulseCount.hashCode()
        result = 31 * result + amplitude.hashCode()
        result = 31 * result + onMs.hashCode()
        result = 31 * result + offMs.hashCode()
        result = 31 * result + bindSuccessTitle.hashCode()
        result = 31 * result + bindSuccessDescription.hashCode()
        // bindSuccessDeviceId is a (String) -> String formatter and is hashed as a function object
        // like the others.
        result = 31 * result + bindSuccessDeviceId.hashCode()
        result = 31 * result + continueAction.hashCode()
        result = 31 * result + consentTitle.hashCode()
        result = 31 * result + consentDescription.hashCode()
        result = 31 * result + consentCoreServicesNote.hashCode()
        result = 31 * result + notNow.hashCode()
        result = 31 * result + allow.hashCode()
        result = 31 * result + bindTitle.hashCode()
        result = 31 * result + bindStep1.hashCode()
        result = 31 * result + bindStep2.hashCode()
        result = 31 * result + bindBeforePairing.hashCode()
        result = 31 * result + scanNearbyDevices.hashCode()
        result = 31 * result + scanningNearbyDevices.hashCode()
        result = 31 * result + nearbyDevices.hashCode()
        result = 31 * result + noNearbyDevicesListed.hashCode()
        result = 31 * result + scanQr.hashCode()
        result = 31 * result + manualDeviceIdHint.hashCode()
        // deviceIdLabel is the first private property. It is not readable from outside the class,
        // but equals still compares it, so it has to be hashed as well. Leaving any private
        // property out would not break the contract, but would only make instances that differ in
        // it collide more often.
        result = 31 * result + deviceIdLabel.hashCode()
        result = 31 * result + pairSelectedDevice.hashCode()
        result = 31 * result + selectNearbyDeviceFirst.hashCode()
        result = 31 * result + qrInvalidDeviceId.hashCode()
        result = 31 * result + cameraPermissionRequired.hashCode()
        result = 31 * result + scanQrPrompt.hashCode()
        result = 31 * result + scanningNearbyCueAlert.hashCode()
        result = 31 * result + pairedDeviceNotFound.hashCode()
        result = 31 * result + pairingVerificationFailed.hashCode()
        result = 31 * result + deviceConnectedSuccess.hashCode()
        result = 31 * result + searchingBoundDevice.hashCode()
        result = 31 * result + connectingBoundDevice.hashCode()
        result = 31 * result + pairingInProgressTitle.hashCode()
        result = 31 * result + pairingInProgressDescription.hashCode()
        result = 31 * result + pairingInProgressTip.hashCode()
        result = 31 * result + noNearbyCueAlertFound.hashCode()
        // selectedAddress and signalStrength below are formatter functions and follow the
        // object-based hashing described above.
        result = 31 * result + selectedAddress.hashCode()
        result = 31 * result + selectedBadge.hashCode()
        result = 31 * result + tapToPair.hashCode()
        result = 31 * result + signalStrength.hashCode()
        result = 31 * result + liveLink.hashCode()
        result = 31 * result + liveStatusDevice.hashCode()
        result = 31 * result + liveStatusPhase.hashCode()
        result = 31 * result + liveStatusSignal.hashCode()
        result = 31 * result + liveStatusSample.hashCode()
        result = 31 * result + liveStatusImu.hashCode()
        result = 31 * result + liveStatusHaptic.hashCode()
        result = 31 * result + ready.hashCode()
        result = 31 * result + waiting.hashCode()
        // From here on, every property is private. The phase, connection-action and
        // connection-badge texts all count toward equality even though callers cannot read them
        // directly.
        result = 31 * result + phaseDisconnected.hashCode()
        result = 31 * result + phaseScanning.hashCode()
        result = 31 * result + phaseConnecting.hashCode()
        result = 31 * result + phaseDiscoveringServices.hashCode()
        result = 31 * result + phaseSubscribing.hashCode()
        result = 31 * result + phaseConnected.hashCode()
        result = 31 * result + phaseError.hashCode()
        result = 31 * result + connectActionStopScan.hashCode()
        result = 31 * result + connectActionCancel.hashCode()
        result = 31 * result + connectActionDisconnect.hashCode()
        result = 31 * result + connectActionConnectBand.hashCode()
        result = 31 * result + connectionBadgeConnected.hashCode()
        result = 31 * result + connectionBadgeScanning.hashCode()
        result = 31 * result + connectionBadgeConnecting.hashCode()
        result = 31 * result + connectionBadgeDiscovering.hashCode()
        result = 31 * result + connectionBadgeSubscribing.hashCode()
        result = 31 * result + connectionBadgeError.hashCode()
        result = 31 * result + connectionBadgeDisconnected.hashCode()
        result = 31 * result + languageSectionTitle.hashCode()
        result = 31 * result + languageSectionDescription.hashCode()
        result = 31 * result + deviceSectionTitle.hashCode()
        result = 31 * result + bleMacLabel.hashCode()
        result = 31 * result + firmwareLabel.hashCode()
        result = 31 * result + hardwareLabel.hashCode()
        result = 31 * result + authLabel.hashCode()
        result = 31 * result + unbindCurrentDevice.hashCode()
        result = 31 * result + unbindDescription.hashCode()
        result = 31 * result + firmwareModeTitle.hashCode()
        result = 31 * result + firmwareModeDescription.hashCode()
        result = 31 * result + operatingModeSaveHint.hashCode()
        result = 31 * result + firmwareCurrentLabel.hashCode()
        result = 31 * result + firmwareLatestLabel.hashCode()
        result = 31 * result + firmwareInstallBlockedLatest.hashCode()
        result = 31 * result + firmwareInstallRequirement.hashCode()
        result = 31 * result + thresholdTitle.hashCode()
        result = 31 * result + thresholdDescription.hashCode()
        result = 31 * result + strokePresenceThreshold.hashCode()
        result = 31 * result + biasPresenceThreshold.hashCode()
        result = 31 * result + thresholdHint.hashCode()
        result = 31 * result + signaturePrefix.hashCode()
        result = 31 * result + quickSuitesTitle.hashCode()
        result = 31 * result + quickSuitesDescription.hashCode()
        result = 31 * result + contourLabel.hashCode()
        result = 31 * result + previewAction.hashCode()
        result = 31 * result + applyToAll.hashCode()
        result = 31 * result + previewHint.hashCode()
        result = 31 * result + unbindDialogTitle.hashCode()
        result = 31 * result + unbindDialogMessage.hashCode()
        result = 31 * result + unbindConfirm.hashCode()
        result = 31 * result + cancelAction.hashCode()
        result = 31 * result + muted.hashCode()
        result = 31 * result + hapticIdentityTitle.hashCode()
        result = 31 * result + hapticIdentityClear.hashCode()
        result = 31 * result + hapticIdentityDistinct.hashCode()
        result = 31 * result + hapticIdentityClose.hashCode()
        result = 31 * result + hapticIdentityTooSimilar.hashCode()
        result = 31 * result + hapticIdentityClearTip.hashCode()
        result = 31 * result + hapticIdentityDistinctTip.hashCode()
        result = 31 * result + hapticIdentityCloseTip.hashCode()
        result = 31 * result + hapticIdentityTooSimilarTip.hashCode()
        // hapticIdentityClosestTo is the last formatter function and the only private one, so its
        // hash also depends on the function object rather than its output.
        result = 31 * result + hapticIdentityClosestTo.hashCode()
        // shareDiagnosticLogChooser is the last constructor property. A new constructor parameter
        // should get its own line in this method, kept within the same chained 31 * result form,
        // so that the hash keeps covering what equals compares.
        result = 31 * result + shareDiagnosticLogChooser.hashCode()
        // The result may be negative after overflow. Hash-based collections accept any Int, so no
        // masking or normalising is done.
        return result
    }
}
