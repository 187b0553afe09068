/*
 * Holds string keys for Intent extras and actions, the package and class names of the components
 * they address, and certificate and keystore type names; only top-level constants live here, so no
 * state or call order is involved.
 */
package credentials.manager

/**
 *
 * Constants related to the Samsung Knox ELM agent, to be used with Intents
 *
 */
const val credentialsExtra = "credentials"
const val isDcActivatedExtra = "is_dc_activated"
const val pivdActionExtra = "pivd_action"
const val pivdFetchAction = "com.lanrilor.admin.samsungelm.pivd.fetch"
const val pivdAuthenticateAction = "com.lanrilor.admin.samsungelm.pivd.authenticate"
const val lanrilorAgentPackage = "com.lanrilor.androidagent"
const val pivdServiceClass = "com.lanrilor.agent.enterprise.oem.samsung.pivd.PIVDService"
const val pivdReceiverServiceClass = "com.lanrilor.library.samsungelm.knox.command.pivd.PIVDReceiverService"
const val knoxTrustAgentPackage = "com.samsung.knox.knoxtrustagent"
const val knoxKssPackage = "com.samsung.knox.kss"
const val knoxBluetoothPackage = "com.sec.knox.bluetooth"
const val knoxContainerAgentPackage = "com.sec.knox.containeragent2"
const val knoxShortcutSmsPackage = "com.sec.knox.shortcutsms"

/**
 *
 * Constants related to certificates
 *
 */
const val pkcs12Type = "PKCS12"
/**
 * X.509 is a CertificateFactory type name, not a KeyStore type like the PKCS12 and jks values
 * around it.
 */
const val x509Type = "X.509"
const val jksType = "jks"
