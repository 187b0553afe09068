/*
 * Describes where trust comes from and how strictly to check it, with a fixed preset for each
 * trust use.
 */
package com.lanrilor.certpinning

/**
 * When no depth is given, only the leaf certificate is covered.
 */
sealed class TrustSpecs(val source: Source, val depth: Depth = Depth.LEAF, val strict: Boolean) {
    enum class Depth {
        LEAF,
        CHAIN
    }

    enum class Source {
        SYSTEM,
        PIN,
        LOCAL_ASSET
    }
    object AWTrustServiceRootTrustSpecs :
        LocalAssetTrustSpecs("AWTrustServiceRoot.cer", Depth.CHAIN, true)
    object AutoDiscoveryTrustSpecs :
        PasswordAssetTrustSpecs("AutoDiscoveryTrust.p12", "<keystore-password>", Depth.LEAF, false)
    object PinLeafTrustSpecs :
        PinTrustSpecs(Depth.LEAF, false)
    object SystemTrustSpecs :
        TrustSpecs(Source.SYSTEM, Depth.CHAIN, false)

    open class LocalAssetTrustSpecs(val assetId: String, depth: Depth, strict: Boolean) :
        TrustSpecs(Source.LOCAL_ASSET, depth, strict)
    /**
     * Uses the LOCAL_ASSET source too, so TrustManagers builds the same local certificate trust
     * manager for it as for LocalAssetTrustSpecs.
     */
    open class PasswordAssetTrustSpecs(val assetId: String, val password: String, depth: Depth, strict: Boolean) :
        TrustSpecs(Source.LOCAL_ASSET, depth, strict)
    open class PinTrustSpecs(depth: Depth, strict: Boolean) :
        TrustSpecs(Source.PIN, depth, strict)
}
