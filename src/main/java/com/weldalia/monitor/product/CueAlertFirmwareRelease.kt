/*
 * Describes one published firmware release for a hardware model: its version, protocol number,
 * download location, size and SHA-256 checksum.
 */
package com.weldalia.monitor.product

data class CueAlertFirmwareRelease(
    val id: String,
    val version: String,
    val hardwareModel: String,
    val protocolVersion: Int,
    val title: String,
    val markdownDescription: String,
    val downloadUrl: String,
    val fileName: String,
    val sizeBytes: Long,
    val sha256: String,
    val publishedAt: String,
)
