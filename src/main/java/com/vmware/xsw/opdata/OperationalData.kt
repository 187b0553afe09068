package com.vmware.xsw.opdata

import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.vmware.xsw.settings.Value
import com.vmware.xsw.settings.logger.LoggerLevel
import com.vmware.xsw.settings.logger.logMessage

object OperationalData {

    enum class VerboseLog {
        /**
         * Activates a diagnostic log of the number of events that are "dropped"
         * by the throttling of the reporting.
         */
        DroppedEvents
    }

    /**
     * Control diagnostic logs for the operational data module.
     * See the [VerboseLog] enum documentation for the description of each
     * individual log.
     */
    fun activateDiagnosticLog(log: VerboseLog) {
        // The toggle is written from a launched job, so it applies after this call returns and not
        // at the call itself.
        OperationalDataInternal.launchInternal {
            when (log) {
                VerboseLog.DroppedEvents -> {
                    OperationalDataInternal.settings.setBoolean(
                        "services.opdata._.throttleLogging",
                        true
                    )
                }
            }
        }
    }

    /**
     * Disables the diagnostic logs.
     */
    fun deactivateDiagnosticLogs() {
        // Clears the same flag that activateDiagnosticLog sets, so DroppedEvents logging stops.
        OperationalDataInternal.launchInternal {
            OperationalDataInternal.settings.setBoolean(
                "services.opdata._.throttleLogging",
                false
            )
        }
    }

    enum class ActivityType {
        /**
         * Use string: services.opdata.activity.user -- the user's last activity.
         */
        User,

        /**
         * Use string: services.opdata.activity.service -- the service provider's last activity.
         */
        Service,

        /**
         * Use string: services.opdata.activity.launch -- the last time the process was launched.
         */
        Launch
    }

    /**
     * Triggers an update of one of the "activity" values that are used by
     * the framework to determine the start and length of a "session".
     */
    fun generateEvent(type: ActivityType) {
        OperationalDataInternal.launchInternal {
            when (type) {
                ActivityType.User -> {
                    // The written value is empty; the write through setStringWithCallback is
                    // itself the activity signal.
                    OperationalDataInternal.settings.setStringWithCallback(
                        "services.opdata.activity.user",
                        "",
                        OperationalDataInternal.setCallback
                    )
                }
                ActivityType.Service -> {
                    OperationalDataInternal.settings.setStringWithCallback(
                        "services.opdata.activity.service",
                        "",
                        OperationalDataInternal.setCallback
                    )
                }
                ActivityType.Launch -> {
                    OperationalDataInternal.settings.setStringWithCallback(
                        "services.opdata.activity.launch",
                        "",
                        OperationalDataInternal.setCallback
                    )
                }
            }

            // The background thread sleeps waiting on this channel to send
            // messages.  For maximum reliability, send a message for every
            // event.
            OperationalDataInternal.eventChannel.send(Unit)
        }
    }

    data class ProductData(
        @SerializedName("product.id")
        val identifier: String,

        @SerializedName("product.name")
        var name: String,

        @SerializedName("product.version")
        var version: String,

        @SerializedName("product.version.build")
        var versionBuild: String,

        @SerializedName("product.version.sdk")
        var sdkVersion: String
    )

    /**
     * Triggers an event to be reported by the ops team.
     */
    fun generateEvent(event: String, data: ProductData) {
        OperationalDataInternal.launchInternal {
            val gson = Gson()
            // The product fields are serialised under their @SerializedName keys, such as
            // "product.id", and the event name is then added to the same object, so all of them
            // travel in one string.
            val element: JsonElement = gson.toJsonTree(data)
            val jObject: JsonObject = element.asJsonObject
            jObject.addProperty("event", event)
            val jString = gson.toJson(jObject)
            OperationalDataInternal.settings.setStringWithCallback(
                "services.opdata.activity.app",
                jString,
                OperationalDataInternal.setCallback
            )

            // The background thread sleeps waiting on this channel to send
            // messages.  For maximum reliability, send a message for every
            // event.
            OperationalDataInternal.eventChannel.send(Unit)
        }
    }

    enum class ReportingServer {

        /**
         * The monolithic production data center
         */
        Production,

        /**
         * The monolithic staging data center
         */
        Staging
    }

    /**
     * Control where the operational data is being reported to.
     */
    fun selectServer(server: ReportingServer) {
        // Both servers write the same setting, so whichever call's job runs last decides where
        // reports go.
        OperationalDataInternal.launchInternal {
            when (server) {
                ReportingServer.Staging -> {
                    logMessage(LoggerLevel.info, "Reporting to staging server")
                    OperationalDataInternal.settings.setString(
                        "services.supercollider._.url",
                        "https://staging-collector.example/ph-stg/api/hyper/send?_c=workspace_one_operations"
                    )
                }
                ReportingServer.Production -> {
                    logMessage(LoggerLevel.info, "Reporting to production server")
                    OperationalDataInternal.settings.setString(
                        "services.supercollider._.url",
                        "https://production-collector.example/sc/api/collectors/workspace_one_operations/batch"
                    )
                }
            }
        }
    }

    /**
     * These field names are the JSON keys of each feature value, so renaming a field changes what
     * is reported.
     */
    private data class FeatureData(
        val moduleId: String,
        val featureId: String,
        val value: String
    )

    /**
     * Allows the value of any virtual setting to be reported as feature data
     */
    fun setFeatureData(moduleId: String, vararg featureIdToValuePairs: Pair<String, Any>) {
        /**
         * Below API 23 (Android 6.0) this returns at once, so no sequence markers or feature
         * values are written at all.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { return }
        // When multiple values are written, they must be grouped into a clear start and end.
        OperationalDataInternal.launchInternal {
            try {
                OperationalDataInternal.settings.setStringWithCallback(
                    "services.opdata.feature._startSequence",
                    "",
                    OperationalDataInternal.setCallback
                )

                // The background thread sleeps waiting on this channel to send
                // messages.  For maximum reliability, send a message for every
                // event.
                OperationalDataInternal.eventChannel.send(Unit)

                val gson = Gson()
                // Each pair becomes its own setting under
                // "services.opdata.feature.<moduleId>.<featureId>"; with no pairs only the start
                // and end markers are written. A repeated featureId writes the same path twice, in
                // argument order.
                featureIdToValuePairs.forEach { (featureId, value) ->
                    val json = gson.toJson(gson.toJsonTree(FeatureData(
                        moduleId = moduleId,
                        featureId = featureId,
                        value = value.toString()
                    )))
                    // For moduleId "m" and the pair ("f" to 3), the path is
                    // "services.opdata.feature.m.f" and the value is the JSON of FeatureData with
                    // value "3", since every value is passed through toString().
                    OperationalDataInternal.settings.setStringWithCallback(
                        "services.opdata.feature.$moduleId.$featureId",
                        json,
                        OperationalDataInternal.setCallback
                    )

                    // The background thread sleeps waiting on this channel to send
                    // messages.  For maximum reliability, send a message for every
                    // event.
                    OperationalDataInternal.eventChannel.send(Unit)
                }
            } finally {
                // Runs in finally so the end marker is written even when encoding or writing a
                // feature throws or the coroutine is cancelled partway, leaving every opened
                // sequence closed.
                OperationalDataInternal.settings.setStringWithCallback(
                    "services.opdata.feature._endSequence",
                    "",
                    OperationalDataInternal.setCallback
                )

                // The background thread sleeps waiting on this channel to send
                // messages.  For maximum reliability, send a message for every
                // event.
                OperationalDataInternal.eventChannel.send(Unit)
            }
        }
    }

    /**
     * Clears all state kept between sessions in the service, forcing reporting
     * to immediately restart as if just after a new app install.
     */
    fun clearStoredState() {
        // This signals the secure storage code to reset the OpData counter
        OperationalDataInternal.settings.custom(
            "full_reset",
            "store.secure",
            null
        )

        // This clears the counter for tracking the reporting interval
        OperationalDataInternal.settings.custom(
            "internal_state_clear",
            "services.opdata",
            Value.createWithNull()
        )
    }
}
