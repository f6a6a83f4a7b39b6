/*
 * Describes one app release: its version name and code, its Android SDK bounds, its file name,
 * size and sha256 string, its status and timestamps, and its page and download URLs.
 */
package com.weldalia.monitor.product

data class CueAlertAppRelease(
    val id: String,
    val versionName: String,
    val versionCode: Int,
    val title: String,
    val descriptionText: String,
    val packageName: String,
    val minSdk: Int,
    val targetSdk: Int,
    val fileName: String,
    val sizeBytes: Long,
    val sha256: String,
    val status: String,
    val createdAt: String,
    val publishedAt: String,
    val publicPageUrl: String,
    val downloadUrl: String
)
