/*
 * App user identity; the defaults are unregistered.
 */
package com.weldalia.monitor.product

data class CueAlertUserProfile(
    val userId: String = "",
    val appInstanceId: String = "",
    val userName: String = "",
    val registeredAt: String = "",
    val remoteId: String = "",
) {
    /**
     * Only userId counts; the other fields may stay blank.
     */
    val isRegistered: Boolean
        get() = userId.isNotBlank()
}
