/*
 * Registers the app's dependency graph with Koin. Invoking AppKoinModule on a Module declares each
 * nested definition object, plus factory objects from the same package, as either a single or a
 * factory. A single is built on first lookup and then reused; a factory is built on every lookup.
 * Each definition is a Function2 that receives the resolving Scope and the DefinitionParameters
 * passed to get. It then builds its value from constructors, from other values or the Android
 * Context pulled from the scope, or from positional parameters. Resolution is lazy, so declaration
 * order need not follow dependencies, but every type pulled from the scope must be registered when
 * it is requested.
 */
package com.lanrilor.app

import android.content.Context
import androidx.biometric.BiometricManager
import app.workhours.access.WorkHoursManager
import com.lanrilor.apteligent.ApteligentServiceClient
import com.lanrilor.certpinning.NetworkReachability
import com.lanrilor.core.LanriLorDevice
import com.lanrilor.core.compliance.ComplianceReportDispatcher
import com.lanrilor.core.compliance.ComplianceReportMessage
import com.lanrilor.core.compliance.ComplianceReporter
import com.lanrilor.core.compliance.ComplianceSettingsHelper
import com.lanrilor.core.compliance.ComplianceStore
import com.lanrilor.core.compliance.InactivityScheduler
import com.lanrilor.core.compliance.LifecycleSnapshot
import com.lanrilor.core.security.CompromiseChecker
import com.lanrilor.core.security.CompromiseDetector
import com.lanrilor.login.WatermarkController
import com.lanrilor.net.AppStatusMessage
import com.lanrilor.sdk.configuration.ComplianceSettingsMessage
import com.lanrilor.sdk.configuration.ConfigurationFlags
import com.lanrilor.sdk.configuration.SdkSettingsFetcher
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl
import com.lanrilor.storage.databases.SecureDatabase
import com.lanrilor.storage.databases.UnSecureDB
import com.lanrilor.util.AppInteractionTracker
import com.lanrilor.vidm.VidmSettingsMessage
import com.lanrilor.wha.ConfigStorageImpl
import com.lanrilor.wha.UIProviderImpl
import com.lanrilor.wha.WorkerProviderImpl
import org.koin.android.ext.koin.androidContext
import com.lanrilor.certpinning.PinningFailureListener
import com.lanrilor.certpinning.PinningStore
import com.lanrilor.certpinning.hostpinning.CertPinRepository
import com.lanrilor.core.compliance.ComplianceAppDelegate
import com.lanrilor.core.compliance.AppLifecycleDelegate
import com.lanrilor.feature.descriptor.FeatureSB
import com.lanrilor.hubservices.Client
import com.lanrilor.hubservices.ClientConfig
import com.lanrilor.hubservices.HubService
import com.lanrilor.hubservices.TokenHolder
import com.lanrilor.hubservices.client.RequestFactory
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.wha.workingstatus.StatusCache
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Implements Function1<Module, Unit>, so the object itself can be passed wherever a
 * module-building lambda is expected. The nested objects implement Function2 so each can serve as
 * a Koin definition without capturing any state of its own.
 */
internal object AppKoinModule: Function1<Module, Unit> {

    object StorageDefinition: Function2<Scope, DefinitionParameters, SecureDatabase> {
        override fun invoke(scope: Scope, params: DefinitionParameters): SecureDatabase {
            // Resolves Context with scope.get rather than androidContext(), so it uses whatever
            // Context definition the container holds. As a single, every caller shares this one
            // SecureDatabase.
            return SecureDatabase(scope.get<Context>())
        }
    }

    object ConfigurationDefinition: Function2<Scope, DefinitionParameters, SdkSettingsFetcher> {
        override fun invoke(scope: Scope, params: DefinitionParameters): SdkSettingsFetcher {
            // androidContext() reads the Context supplied when Koin was started and fails if none
            // was given, so this definition only resolves in a container started with an Android
            // context.
            val context: Context = scope.androidContext()
            return SdkSettingsFetcher(context)
        }
    }
    object ComplianceSettingsMessageBuilderDefinition:
        Function2<Scope, DefinitionParameters, ComplianceSettingsMessage.ComplianceFetcher> {
        override fun invoke(
            scope: Scope,
            params: DefinitionParameters
        ): ComplianceSettingsMessage.ComplianceFetcher {
            return ComplianceSettingsMessage.ComplianceFetcher()
        }
    }

    object ComplianceSettingsMessageDefinition:
        Function2<Scope, DefinitionParameters, com.lanrilor.sdk.configuration.ComplianceSettingsMessage> {
        override fun invoke(
            scope: Scope,
            params: DefinitionParameters
        ): com.lanrilor.sdk.configuration.ComplianceSettingsMessage {
            // Destructures the parameters by position: the caller must pass a String first and a
            // ByteArray second, and passing fewer values makes the lookup fail. Registered as a
            // factory, so each get builds a fresh message around the caller's data.
            val (broadcastMessage: String, bytes: ByteArray) = params
            val context: Context = scope.androidContext()

            return com.lanrilor.sdk.configuration.ComplianceSettingsMessage(broadcastMessage, bytes, context)
        }
    }

    object VidmSettingsBuilderDefinition:
        Function2<Scope, DefinitionParameters, VidmSettingsMessage.VidmSettingsFetcher> {
        override fun invoke(scope: Scope, params: DefinitionParameters): VidmSettingsMessage.VidmSettingsFetcher {
            return VidmSettingsMessage.VidmSettingsFetcher()
        }
    }

    object VidmSettingsMessageDefinition:
        Function2<Scope, DefinitionParameters, VidmSettingsMessage> {
        override fun invoke(scope: Scope, params: DefinitionParameters): VidmSettingsMessage {
            // Same positional contract as the compliance message, a String then a ByteArray. These
            // values must be supplied on every get, because this definition is registered as a
            // factory.
            val (vidmBroadcast: String, vidmBytes: ByteArray) = params
            val context: Context = scope.androidContext()

            return VidmSettingsMessage(vidmBroadcast, vidmBytes, context)
        }
    }

    object AwSdkContextDefinition:
        Function2<Scope, DefinitionParameters, SDKDataModelImpl> {
        override fun invoke(scope: Scope, params: DefinitionParameters): SDKDataModelImpl {
            return SDKDataModelImpl(scope.androidContext())
        }
    }

    object LoginDefinition: Function2<Scope, DefinitionParameters, WatermarkController> {
        override fun invoke(scope: Scope, params: DefinitionParameters): WatermarkController {
            return WatermarkController()
        }
    }

    object ApteligentHelperDefinition: Function2<Scope, DefinitionParameters, ApteligentServiceClient.Helper> {
        override fun invoke(scope: Scope, params: DefinitionParameters): ApteligentServiceClient.Helper {
            return ApteligentServiceClient.Helper()
        }
    }

    object UnSecureDBDefinition: Function2<Scope, DefinitionParameters, UnSecureDB> {
        override fun invoke(scope: Scope, params: DefinitionParameters): UnSecureDB {
            // Delegates to UnSecureDB.getInstance instead of calling a constructor. The single
            // keeps whatever that call returns at the first lookup.
            return UnSecureDB.getInstance(scope.androidContext())
        }
    }

    object DeviceUidDefinition: Function2<Scope, DefinitionParameters, String?> {
        override fun invoke(scope: Scope, params: DefinitionParameters): String? {
            // The nullable result type lets getAwDeviceUid yield null. This value is registered
            // under a named qualifier in invoke, so callers must ask for it by that name.
            return LanriLorDevice.getAwDeviceUid(scope.androidContext())
        }
    }

    object ComplianceDefinition: Function2<Scope, DefinitionParameters, LifecycleSnapshot> {
        override fun invoke(scope: Scope, params: DefinitionParameters): LifecycleSnapshot {
            // Needs AppInteractionTracker, which EnrollmentStateDefinition registers further down
            // in invoke. That later placement is harmless because Koin resolves it only when this
            // single is first built.
            val appInteractionTracker = scope.get<AppInteractionTracker>()
            return LifecycleSnapshot(appInteractionTracker)
        }
    }
    object ComplianceContextDefinition: Function2<Scope, DefinitionParameters, InactivityScheduler> {
        override fun invoke(scope: Scope, params: DefinitionParameters): InactivityScheduler {
            return InactivityScheduler(scope.get<Context>())
        }
    }

    object SdkContextDefinition: Function2<Scope, DefinitionParameters, SDKContext?> {
        override fun invoke(scope: Scope, params: DefinitionParameters): SDKContext? {
            // Being a single, the context obtained from SDKContextHolder at first lookup is what
            // later lookups receive. They do not re-read the holder.
            return SDKContextHolder.getInstance()
        }
    }

    object ComplianceReportDispatcherDefinition: Function2<Scope, DefinitionParameters, ComplianceReportDispatcher> {
        override fun invoke(scope: Scope, params: DefinitionParameters): ComplianceReportDispatcher {
            // scope.get() has no explicit type argument, so Koin is asked for whatever type
            // ComplianceReporter.obtain declares for its parameter. That type must be registered
            // for this single to build.
            return ComplianceReportDispatcher(ComplianceReporter.obtain(scope.get()))
        }
    }

    object ComplianceEngineDefinition: Function2<Scope, DefinitionParameters, ComplianceSettingsHelper> {
        override fun invoke(scope: Scope, params: DefinitionParameters): ComplianceSettingsHelper {
            return ComplianceSettingsHelper()
        }
    }

    object ProviderDefinition:
        Function2<Scope, DefinitionParameters, WorkHoursManager> {
        override fun invoke(
            scope: Scope,
            params: DefinitionParameters
        ): WorkHoursManager {
            val ctx = scope.get<Context>()
            // The three provider implementations are created inline, not resolved from Koin, so no
            // other definition shares them. Since this is a single, they are created once together
            // with the manager.
            return WorkHoursManager(ctx, WorkerProviderImpl(), UIProviderImpl(), ConfigStorageImpl())
        }


    }

    object SdkConfigurationDefinition: Function2<Scope, DefinitionParameters, ConfigurationFlags> {
        override fun invoke(scope: Scope, params: DefinitionParameters): ConfigurationFlags {
            return ConfigurationFlags()
        }
    }

    object BiometricManagerDefinition: Function2<Scope, DefinitionParameters, BiometricManager> {
        override fun invoke(scope: Scope, params: DefinitionParameters): BiometricManager {
            // Takes the Context from the caller's parameters, not from the scope, so callers must
            // pass one on each get. As a factory, every lookup calls BiometricManager.from again.
            val (context: Context) = params
            return BiometricManager.from(context)
        }
    }

    object AppStatusMessageDefinition: Function2<Scope, DefinitionParameters, com.lanrilor.net.AppStatusMessage> {
        override fun invoke(
            scope: Scope,
            params: DefinitionParameters
        ): com.lanrilor.net.AppStatusMessage {
            // Expects two Strings in order. They are forwarded after the Context in the same
            // order, so swapping them at the call site changes which constructor argument each one
            // fills.
            val (first: String, second: String) = params
            val context: Context = scope.get()
            return AppStatusMessage(context, first, second)
        }
    }

    object CompromiseDetectorDefinition: Function2<Scope, DefinitionParameters, CompromiseDetector> {
        override fun invoke(scope: Scope, params: DefinitionParameters): CompromiseDetector {
            return CompromiseDetector()
        }
    }

    object ComplianceReportMessageDefinition:
        Function2<Scope, DefinitionParameters, com.lanrilor.core.compliance.ComplianceReportMessage> {
        override fun invoke(
            scope: Scope,
            params: DefinitionParameters
        ): com.lanrilor.core.compliance.ComplianceReportMessage {
            // Three positional parameters: String, ByteArray, String. They are passed through in
            // that same order, with the bytes between the two Strings.
            val (firstValue: String, bytes: ByteArray, secondValue: String) = params
            return ComplianceReportMessage(firstValue, bytes, secondValue)
        }

    }

    object NetworkReachabilityDefinition:
        Function2<Scope, DefinitionParameters, NetworkReachability> {
        override fun invoke(scope: Scope, params: DefinitionParameters): NetworkReachability {
            return NetworkReachability()
        }

    }

    object SecurityDefinition: Function2<Scope, DefinitionParameters, CompromiseChecker> {
        override fun invoke(scope: Scope, params: DefinitionParameters): CompromiseChecker {
            return CompromiseChecker()
        }
    }

    object FeatureSBDefinition: Function2<Scope, DefinitionParameters, FeatureSB> {
        override fun invoke(scope: Scope, params: DefinitionParameters): FeatureSB {
            return FeatureSB()
        }
    }

    object EnrollmentStateDefinition:
        Function2<Scope, DefinitionParameters, AppInteractionTracker> {
        override fun invoke(scope: Scope, params: DefinitionParameters): AppInteractionTracker {
            // Returns the AppInteractionTracker object itself rather than constructing anything.
            // The single only exposes that object to code resolving it through Koin, such as
            // ComplianceDefinition.
            return AppInteractionTracker
        }
    }

    /**
     * Declares every definition in the given module. Values that carry per-call parameters are
     * factories, so each get gets its own instance. Shared services are singles, reused after the
     * first lookup.
     */
    override fun invoke(module: Module) {
        with(module) {

            single(definition = StorageDefinition)

            single(definition = ConfigurationDefinition)
            single(definition = ComplianceSettingsMessageBuilderDefinition)
            factory(definition = ComplianceSettingsMessageDefinition)
            single(definition = VidmSettingsBuilderDefinition)
            factory(definition = VidmSettingsMessageDefinition)
            // bind also registers the same SDKDataModelImpl instance under SDKDataModel, so
            // lookups by either type return one object.
            single(definition = AwSdkContextDefinition) bind SDKDataModel::class
            single(definition = LoginDefinition)
            single(definition = ApteligentHelperDefinition)
            single(definition = UnSecureDBDefinition)

            // The named(KoinBootstrap.udidKey) qualifier keeps this String from matching an
            // unqualified String lookup. Callers must supply that same qualifier.
            single(named(KoinBootstrap.udidKey), definition = DeviceUidDefinition)

            // Through these binds, a lookup of AppLifecycleDelegate returns the LifecycleSnapshot
            // single, and a lookup of ComplianceAppDelegate returns the InactivityScheduler
            // single.
            single(definition = ComplianceDefinition) bind AppLifecycleDelegate::class
            single(definition = ComplianceContextDefinition) bind ComplianceAppDelegate::class
            single(definition = SdkContextDefinition)
            single(definition = ComplianceEngineDefinition)
            single(definition = ComplianceReportDispatcherDefinition)
            single(definition = ProviderDefinition)
            single(definition = SdkConfigurationDefinition)
            // BiometricManager and AppStatusMessage are factories because their inputs come from
            // call-time parameters. A shared instance would keep only the first caller's values.
            factory(definition = BiometricManagerDefinition)
            factory(definition = AppStatusMessageDefinition)
            single(definition = CompromiseDetectorDefinition)
            // A factory, so each report message is built from the three values passed with that
            // particular get.
            factory(definition = ComplianceReportMessageDefinition)
            single(definition = NetworkReachabilityDefinition)
            single(definition = SecurityDefinition)
            single(definition = EnrollmentStateDefinition)

            // The app's factory objects, each under the type its callers ask Koin for.
            single(definition = AwSdkContextFactory)
            factory(definition = AnalyticsCredentialTokenMessageFactory)
            single(definition = ApteligentClientProvider)
            factory(definition = CertificateUtilsFactory)
            factory(definition = OpenSslCipherFactory)
            single(definition = RevocationCheckerFactory)
            factory(definition = HubStatusFactory)
            single(definition = StorageCacheFactory)
            factory(definition = CertificateMigratorFactory)
            single(definition = CertificateManagerFactory)
            single(definition = CertificateStoreFactory)
            factory(definition = CryptoProviderFactory)
            factory(definition = StorageFactory)
            single(definition = CertificateSupportFactory)
            factory(definition = ScepCertificateFetcherFactory)
            factory(definition = LoginSessionFactory)
            factory(definition = CertificateLoginParamsProvider)
            single(definition = SdkDataModelProvider)
            factory(definition = LoginConfigProvider)
            factory(definition = UtilFactory)
            // The explicit type argument registers the factory's result under CertPinRepository,
            // so lookups must use that type rather than the concrete class. The later single<...>
            // declarations register their results under the named interface in the same way.
            single<CertPinRepository>(definition = CertPinningConfigFactory)
            single(definition = SslPinningContextFactory)
            single<PinningStore>(definition = CertPinningControllerFactory)
            factory(definition = PinningStateFactory)
            single<PinningFailureListener>(definition = DefaultDistrustHandlerFactory)
            single(definition = SslPinningTrustServiceFactory)
            single(definition = CertFailureReporterFactory)
            factory(definition = FetchConfigurationMessageFactory)
            factory(definition = ReportDeviceInfoMessageFactory)
            single(definition = CoreHelperFactory)
            single(definition = UtilityFactory)
            factory(definition = MDMStatusV2MessageFactory)
            single(definition = PinnedPublicKeyFactory)
            factory(definition = ADPinnedPublicKeyMessageFactory)
            factory(definition = DSPinnedKeyMessageProvider)
            factory(definition = TSPinnedKeyMessageProvider)
            factory(definition = TrustServiceDSMessageProvider)
            single(definition = FeatureModuleManagerFactory)
            factory(definition = FeatureToggleFactory)
            // FeatureSBDefinition is declared as a factory, so each lookup gets a new FeatureSB
            // rather than a shared one.
            factory(definition = FeatureSBDefinition)
            factory(definition = FeatureDescriptorFactory)
            factory(definition = ConfigValidatorFactory)
            factory(definition = FipsFeatureRegistrarFactory)
            // bind makes the reporting configuration single resolvable as ComplianceStore as well,
            // returning the same instance.
            single(definition = AWReportingConfigFactory) bind ComplianceStore::class
            single<ClientConfig>(definition = UemEnvironmentProviderFactory)
            single<StatusCache>(definition = SecuredStatusCacheFactory)
            single(definition = WorkingStatusServiceFactory)
            single(definition = HubServiceFactory)
            single<RequestFactory>(definition = SDKHttpClientMessageBuilderFactory)
            single<TokenHolder>(definition = UemHubServiceFactory)
            single<Client>(definition = HubManagerFactory)
            single<HubService.AuthenticationService>(definition = HubDataFactory)
            // A factory, so each lookup of this type runs SdkFactory again.
            factory(definition = SdkFactory)
            single(definition = PolicySigningFactory)
            factory(definition = PolicySigningEngineProvider)
            factory(definition = PolicySigningCheckMessageProvider)
            factory(definition = MDMStatusMessageProvider)
        }
    }

}
