/*
 * Checks that PrintHelper refuses printing with a toast until an initialised SDK context holds a
 * policy that enables both data-loss prevention and printing. setUp starts Koin and the SDK
 * context and builds an activity. consoleSends loads provisioning XML into the SDK settings and
 * marks the context initialised, and each test calls it before the checks that need a policy.
 * tearDown clears Koin and the context holder, so the next test starts with no policy loaded.
 */
package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import app.profile.settings.ShadowXmlParse;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.SDKContextImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Printing follows the console's data-loss-prevention settings, as the SDK context holds them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXmlParse.class)
public class PrintHelperTest {

    private Activity activity;

    @Before
    public void setUp() {
        KoinBootstrap.INSTANCE.startKoin(RuntimeEnvironment.getApplication()); // as the SDK's start does
        SDKContextHolder.getInstance().onAppStart(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        KoinContextHandler.INSTANCE.stop();
        SDKContextHolder.resetInstance();
    }

    /** The settings the console sends, loaded as the SDK context loads the stored ones, and an initialised SDK. */
    static void consoleSends(String dlpParms) throws Exception {
        SDKContext sdkContext = SDKContextHolder.getInstance();
        sdkContext.getSdkSettings().load(
                "<wap-provisioningdoc id=\"sdk\" name=\"SDK\"><characteristic uuid=\"dlp\" type=\"DataLossPreventionV2\">"
                        + dlpParms + "</characteristic></wap-provisioningdoc>");
        ((SDKContextImpl) sdkContext).updateState(SDKContext.State.INITIALIZED);
    }

    /**
     * Both callbacks are empty because the tests only check whether print refuses or proceeds,
     * never a layout or write.
     */
    private static final PrintDocumentAdapter DOCUMENT = new PrintDocumentAdapter() {
        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                CancellationSignal cancellationSignal, WriteResultCallback callback) {
        }
    };

    @Test
    public void printingIsRefusedWithAToastUnlessThePolicyEnablesIt() throws Exception {
        // The toast text expected on refusal, read from resources so the compare fits any locale.
        String restricted = activity.getString(com.lanrilor.core.R.string.print_restricted);

        // No SDK yet: nothing to consult, refused.
        assertFalse(PrintHelper.INSTANCE.isPrintingAllowed());
        // A refused print returns null; the toast assert that follows checks that the user was
        // told.
        assertNull(PrintHelper.print(activity, "job", DOCUMENT, null));
        assertEquals(restricted, ShadowToast.getTextOfLatestToast());

        // Prevention on but printing off: refused.
        consoleSends("<parm name=\"EnableDataLossPrevention\" value=\"true\"/><parm name=\"EnablePrinting\" value=\"false\"/>");
        assertFalse(PrintHelper.INSTANCE.isPrintingAllowed());

        // Printing on but prevention off is refused too. With the next test's true/true case, this
        // shows both flags must be true.
        consoleSends("<parm name=\"EnableDataLossPrevention\" value=\"false\"/><parm name=\"EnablePrinting\" value=\"true\"/>");
        assertFalse(PrintHelper.INSTANCE.isPrintingAllowed());
    }

    @Test
    public void printingRunsWhenThePolicyEnablesIt() throws Exception {
        consoleSends("<parm name=\"EnableDataLossPrevention\" value=\"true\"/><parm name=\"EnablePrinting\" value=\"true\"/>");
        // Cleared after setUp and the policy load, so any toast counted below comes only from the
        // print call.
        ShadowToast.reset();

        assertTrue(PrintHelper.INSTANCE.isPrintingAllowed());
        PrintHelper.print(activity, "job", DOCUMENT, null);
        // No toast means print did not take the refusal path.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
