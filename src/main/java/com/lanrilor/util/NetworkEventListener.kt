package com.lanrilor.util

/**
 * The sink of network (NIAP) events: EventLogger hands one out and AuditLog forwards to it. It is
 * the audit logger LanriLorLog takes.
 */
@Suppress("DEPRECATION")
interface NetworkEventListener : LanriLorLog.AuditLogger
