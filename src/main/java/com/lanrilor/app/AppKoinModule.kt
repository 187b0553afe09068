package com.lanrilor.app

import android.app.Application
import android.content.Context
import androidx.biometric.BiometricManager
import com.lanrilor.apteligent.ApteligentServiceClient
import com.lanrilor.bizlib.policysigning.PolicySigningCheckMessage
import com.lanrilor.bizlib.policysigning.PolicySigningHandler
import com.lanrilor.bizlib.policysigning.PolicySigningHelper
import com.lanrilor.certpinning.NetworkReachability
import com.lanrilor.certpinning.PinningFailureListener
import com.lanrilor.certpinning.PinningState
import com.lanrilor.certpinning.PinningStore
import com.lanrilor.certpinning.CertFailureReporter
import com.lanrilor.certpinning.CertPinningMaintenance
import com.lanrilor.certpinning.SSLPinningContext
import com.lanrilor.certpinning.hostpinning.CertPinRepository
import com.lanrilor.certpinning.service.ADPinnedPublicKeyMessage
import com.lanrilor.certpinning.service.DSPinnedPublicKeyMessage
import com.lanrilor.certpinning.service.SslPinningTrustService
import com.lanrilor.certpinning.service.TSPinnedPublicKeyMessage
import com.lanrilor.certpinning.service.TrustServiceDSMessage
import com.lanrilor.ixraria.FetchConfigurationMessage
import com.lanrilor.ixraria.ReportDeviceInfoMessage
import com.lanrilor.core.KnoxDeviceInfo
import com.lanrilor.core.compliance.ComplianceAppDelegate
import com.lanrilor.core.compliance.AppLifecycleDelegate
import com.lanrilor.core.compliance.LifecycleSnapshot
import com.lanrilor.core.compliance.ComplianceReportMessage
import com.lanrilor.core.compliance.ComplianceSettingsHelper
import com.lanrilor.core.compliance.ComplianceStatusChecker
import com.lanrilor.core.security.CompromiseChecker
import com.lanrilor.core.security.CompromiseDetector
import com.lanrilor.crypto.SDKAndroidKeystore
import com.lanrilor.crypto.openssl.OpenSslCipher
import com.lanrilor.feature.FeatureModuleManager
import com.lanrilor.feature.FeatureToggle
import com.lanrilor.feature.FipsFeatureRegistrar
import com.lanrilor.feature.descriptor.FeatureSB
import com.lanrilor.feature.payloadvalidation.ConfigValidator
import com.lanrilor.hubservices.Client
import com.lanrilor.hubservices.ClientConfig
import com.lanrilor.hubservices.HubService
import com.lanrilor.hubservices.HubServicesAdministrator
import com.lanrilor.hubservices.client.RequestFactory
import com.lanrilor.hubservices.TokenHolder
import com.lanrilor.login.WatermarkController
import com.lanrilor.login.biometric.BiometricUtility
import com.lanrilor.login.task.DerivedCredentialFetcher
import com.lanrilor.login.task.FetchCertificateTask
import com.lanrilor.net.AnalyticsCredentialTokenMessage
import com.lanrilor.net.AppStatusMessage
import com.lanrilor.net.MDMStatusV1Message
import com.lanrilor.net.MDMStatusV2Message
import com.lanrilor.revocationcheck.RevocationCheckManager
import com.lanrilor.sdk.AppMetaDataReader
import com.lanrilor.sdk.certificate.CertificateManager
import com.lanrilor.sdk.certificate.CertificateRepositoryLocator
import com.lanrilor.sdk.certificate.ScepCertificateFetcher
import com.lanrilor.sdk.configuration.ComplianceSettingsMessage
import com.lanrilor.sdk.configuration.ConfigurationFlags
import com.lanrilor.sdk.configuration.SdkSettingsFetcher
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.SessionStore
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations
import com.lanrilor.sdk.context.awsdkcontext.login.UnEnrollHandler
import com.lanrilor.storage.CertificateMigrator
import com.lanrilor.storage.CertificateStore
import com.lanrilor.storage.DefaultSDKKeyStore
import com.lanrilor.storage.ScepEnrollmentInfoStore
import com.lanrilor.storage.databases.DelegatingDatabase
import com.lanrilor.storage.databases.UnSecureDB
import com.lanrilor.util.AppInteractionTracker
import com.lanrilor.util.CertificateUtils
import com.lanrilor.util.ClassLookup
import com.lanrilor.util.DeviceInfo
import com.lanrilor.vidm.VidmSettingsMessage
import com.lanrilor.wha.workingstatus.StatusCache
import com.lanrilor.wha.workingstatus.WorkingStatusService
import app.workhours.access.WorkHoursManager
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named

/** Koin Dependency Injection Definition Apps */
internal object AppKoinModule {

    /** Koin Module definition: singletons and factories of the SDK's shared components. */
    val defineDependencies: Module.() -> Unit = {

        // Application
        single<Application> { androidApplication() }
        single<Context> { androidContext() }
        single<SDKDataModel> { SDKDataModel(get()) }
        single<SdkContextOperations> { SdkContextOperations(get()) }

        // Device ID
        factory<String>(named("udid")) { get<SDKDataModel>().deviceUid }

        factory<AnalyticsCredentialTokenMessage> { AnalyticsCredentialTokenMessage(get()) }

        single<ApteligentServiceClient> { ApteligentServiceClient(get()) }
        factory<ApteligentServiceClient.Helper> { ApteligentServiceClient.Helper() }

        factory<SDKContext> { get<SdkContextOperations>().sdkContext }

        // compliance
        factory<ComplianceSettingsMessage> { ComplianceSettingsMessage(get()) }
        factory<ComplianceSettingsMessage.Builder> { ComplianceSettingsMessage.Builder() }
        single<ComplianceSettingsHelper> { ComplianceSettingsHelper(get()) }

        factory<CompromiseChecker> { CompromiseChecker(get()) }
        factory<CompromiseDetector> { CompromiseDetector(get()) }
        factory<ComplianceReportMessage> { ComplianceReportMessage(get()) }

        factory<DelegatingDatabase> { DelegatingDatabase(get()) }

        factory<CertificateUtils> { CertificateUtils() }

        factory<OpenSslCipher> { OpenSslCipher() }
        single<RevocationCheckManager> { RevocationCheckManager(get()) }

        factory<UnEnrollHandler> { UnEnrollHandler(get()) }

        factory<ComplianceAppDelegate> { ComplianceAppDelegate(get()) }

        // certificates
        single<DefaultSDKKeyStore> { DefaultSDKKeyStore(get()) }
        factory<CertificateMigrator> { CertificateMigrator(get()) }
        single<CertificateManager> { CertificateManager(get()) }
        single<CertificateStore> { CertificateStore(get()) }
        factory<SDKAndroidKeystore> { SDKAndroidKeystore(get()) }
        factory<ScepEnrollmentInfoStore> { ScepEnrollmentInfoStore(get()) }
        single<CertificateRepositoryLocator> { CertificateRepositoryLocator(get()) }
        factory<ScepCertificateFetcher> { ScepCertificateFetcher(get()) }

        // login
        factory<DerivedCredentialFetcher> { DerivedCredentialFetcher(get()) }
        factory<FetchCertificateTask> { FetchCertificateTask(get()) }
        single<SessionStore> { SessionStore(get()) }
        factory<BiometricUtility> { BiometricUtility(get()) }

        factory<SdkSettingsFetcher> { SdkSettingsFetcher(get()) }
        factory<DeviceInfo> { DeviceInfo(get()) }
        factory<UnSecureDB> { UnSecureDB(get()) }
        factory<AppLifecycleDelegate> { LifecycleSnapshot(get()) }
        factory<ComplianceStatusChecker> { ComplianceStatusChecker(get()) }

        // certificate pinning
        factory<NetworkReachability> { NetworkReachability(get()) }
        single<CertPinRepository> { CertPinRepository(get()) }
        single<SSLPinningContext> { SSLPinningContext(get()) }
        single<PinningStore> { PinningStore(get()) }
        factory<PinningState> { PinningState(get()) }
        single<PinningFailureListener> { PinningFailureListener(get()) }
        single<SslPinningTrustService> { SslPinningTrustService(get()) }
        single<CertFailureReporter> { CertFailureReporter(get()) }

        // conditional access
        factory<FetchConfigurationMessage> { FetchConfigurationMessage(get()) }
        factory<ReportDeviceInfoMessage> { ReportDeviceInfoMessage(get()) }

        single<KnoxDeviceInfo> { KnoxDeviceInfo(get()) }
        single<AppInteractionTracker> { AppInteractionTracker(get()) }
        single<ClassLookup> { ClassLookup() }

        factory<MDMStatusV2Message> { MDMStatusV2Message(get()) }

        single<CertPinningMaintenance> { CertPinningMaintenance(get()) }
        factory<ADPinnedPublicKeyMessage> { ADPinnedPublicKeyMessage(get()) }
        factory<DSPinnedPublicKeyMessage> { DSPinnedPublicKeyMessage(get()) }
        factory<TSPinnedPublicKeyMessage> { TSPinnedPublicKeyMessage(get()) }
        factory<TrustServiceDSMessage> { TrustServiceDSMessage(get()) }

        factory<WatermarkController> { WatermarkController(get()) }

        // vidm policy
        factory<VidmSettingsMessage> { VidmSettingsMessage(get()) }
        factory<VidmSettingsMessage.Builder> { VidmSettingsMessage.Builder() }

        factory<ConfigurationFlags> { ConfigurationFlags(get()) }

        //Work Hours updates
        single<WorkHoursManager> { WorkHoursManager(get()) }

        // features
        single<FeatureModuleManager> { FeatureModuleManager(get()) }
        factory<FeatureToggle> { FeatureToggle(get()) }
        factory<FeatureSB> { FeatureSB(get()) }
        factory<ConfigValidator> { ConfigValidator(get()) }
        factory<FipsFeatureRegistrar> { FipsFeatureRegistrar(get()) }

        // Hub API
        single<ClientConfig> { ClientConfig(get()) }
        single<StatusCache> { StatusCache.getInstance() }
        single<WorkingStatusService> { WorkingStatusService(get()) }
        single<HubServicesAdministrator> { HubServicesAdministrator(get()) }
        single<RequestFactory> { RequestFactory(get()) }
        single<TokenHolder> { TokenHolder.getInstance() }
        single<Client> { Client(get()) }
        single<HubService> { HubService(get()) }

        factory<AppMetaDataReader> { AppMetaDataReader(get()) }

        // policy signing
        single<PolicySigningHelper> { PolicySigningHelper(get()) }
        factory<PolicySigningHandler> { PolicySigningHandler(get()) }
        factory<PolicySigningCheckMessage> { PolicySigningCheckMessage(get()) }

        // install status
        factory<MDMStatusV1Message> { MDMStatusV1Message(get()) }
        factory<AppStatusMessage> { AppStatusMessage(get()) }

        factory<BiometricManager> { BiometricManager.from(get()) }
    }
}
