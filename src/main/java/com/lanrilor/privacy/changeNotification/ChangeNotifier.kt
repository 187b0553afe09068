/*
 * Decides whether privacy content changed since the previous run by comparing stored settings with
 * the current config, returning a DiffResult of Empty, Unchanged or Changed. computeChanges first
 * screens out a missing or "default" stored hash and a language switch. It then calls
 * buildChangeSet for the web clip's collected items and diffs the stored config's data collection
 * and app permission lists with ChangeDiffer. All non-null deltas are gathered into one ChangeSet,
 * and the class holds no state beyond its two collaborators.
 */
package com.lanrilor.privacy.changeNotification

import com.lanrilor.privacy.AWPrivacyConfig
import com.lanrilor.privacy.AWPrivacyContent
import com.lanrilor.privacy.PrivacyConfigStore
import com.lanrilor.privacy.datamodels.PrivacyItem

internal class ChangeNotifier(
    private val settings: PrivacyConfigStore,
    private val config: AWPrivacyConfig,
) {
    /**
     * Runs only when the config has a device management title, otherwise it returns Empty. A
     * Changed result fills only deviceManagementItems, and a null diff from ChangeDiffer yields
     * Empty.
     */
    private fun buildChangeSet(): DiffResult {
        if (config.deviceManagementTitle != null) {
            val webclipLatest = settings.webClipLatestDownloaded
            // the accepted version is only read when a latest version exists
            val webclipAccepted = webclipLatest?.let { settings.webClipAccepted }
            when {
                (webclipLatest == null || webclipAccepted == null) -> return if (!hasConfigChanged()) {
                    // With a web clip version missing, an unchanged config hash means nothing to
                    // report, while a changed hash gives Unchanged, which computeChanges passes
                    // straight through.
                    DiffResult.Empty()
                } else {
                    DiffResult.Unchanged()
                }
                else -> ChangeDiffer(
                    ChangeDiffer.Request(
                        oldItems = webclipAccepted.whatWeCollect,
                        newItems = webclipLatest.whatWeCollect
                    )
                ).diff?.also { res ->
                    return DiffResult.Changed(
                        ChangeSet(
                            deviceManagementItems = ChangeSet.Delta(
                                added = res.added?.map { it as PrivacyItem },
                                removed = res.removed?.map { it as PrivacyItem }
                            ),
                            appPermissionItems = null,
                            dataCollectionItems = null
                        )
                    )
                } ?: return DiffResult.Empty()
            }
        }else {
            return DiffResult.Empty()
        }
    }

    /**
     * A missing stored config puts null on the left, so this reports a change whenever the current
     * hash is non-null.
     */
    private fun hasConfigChanged() = settings.privacyConfig?.getConfigHash() != config.getConfigHash()

    /**
     * Branch order matters: the stored-hash and language checks return Unchanged before any
     * diffing, so with configDataHash "default" no ChangeDiffer runs. For example, with the same
     * stored hash, the same language and an Empty web clip result, the second inner branch returns
     * Empty without diffing the lists.
     */
    fun computeChanges(): DiffResult {
        return when {
            /*
                Should return Unchanged when there is no stored config data hash or it is "default"
            */
            (settings.configDataHash == null || settings.configDataHash == "default") -> DiffResult.Unchanged()

            /*
                Should return Unchanged when there is a difference in language
            */
            (settings.privacyConfig?.let { config.language != it.language } == true) -> DiffResult.Unchanged()

            else -> {
                val webClipDifferences = buildChangeSet()
                when {

                    /*
                    Should return Unchanged when the web clip comparison returned Unchanged
                    */
                    webClipDifferences is DiffResult.Unchanged -> DiffResult.Unchanged()

                    (!hasConfigChanged() && webClipDifferences is DiffResult.Empty) -> DiffResult.Empty()

                    (settings.privacyConfig == null && hasConfigChanged()) -> DiffResult.Unchanged()

                    else -> {
                        // With no stored SDK content config both deltas are null. The first
                        // element diffs data collection items and the second app permissions,
                        // matching the destructured names. They keep their positions in
                        // the ChangeSet below.
                        val (dataTypeDelta, appPermDelta) = settings.privacyConfig?.let { configFromPreviousRun ->
                            ChangeDiffer(ChangeDiffer.Request(configFromPreviousRun.dataCollectionItems, config.dataCollectionItems)).diff?.let {
                                // Elements are cast to AWPrivacyContent, so the diff must return
                                // items of that type or the cast throws a ClassCastException.
                                ChangeSet.Delta(
                                    added = it.added?.map { it as AWPrivacyContent } ,
                                    removed = it.removed?.map { it as AWPrivacyContent }
                                )
                            } to ChangeDiffer(ChangeDiffer.Request(configFromPreviousRun.appPermissionItems, config.appPermissionItems)).diff?.let {
                                ChangeSet.Delta(
                                    added = it.added?.map { it as AWPrivacyContent },
                                    removed = it.removed?.map { it as AWPrivacyContent }
                                )
                            }
                        } ?: (null to null)
                        // Only a Changed web clip result carries a delta, so an Empty result
                        // leaves this null.
                        val webClipDelta = (webClipDifferences as? DiffResult.Changed)?.changes?.deviceManagementItems

                        // The result is Empty only when all three deltas are null. Any single
                        // non-null delta yields Changed, with the other slots left null.
                        when {
                            (appPermDelta == null && dataTypeDelta == null && webClipDelta == null) -> DiffResult.Empty()
                            else -> DiffResult.Changed(
                                ChangeSet(
                                    deviceManagementItems = webClipDelta,
                                    appPermissionItems = appPermDelta,
                                    dataCollectionItems = dataTypeDelta,
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}
