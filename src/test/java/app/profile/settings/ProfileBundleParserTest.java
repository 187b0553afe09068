package app.profile.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Console settings documents read into bundles, as the SDK settings read them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXmlParse.class)
public class ProfileBundleParserTest {

    private static Bundle entry(String characteristics, String uuid) throws Exception {
        ProfileBundleParser parser = new ProfileBundleParser(RuntimeEnvironment.getApplication(),
                "<wap-provisioningdoc id=\"sdk\" name=\"SDK\">" + characteristics + "</wap-provisioningdoc>") {
            @Override
            protected void applyAttribute(Bundle b, String type, String name, String value) {
            }
        };
        return parser.getEntryBundle(uuid);
    }

    @Test
    public void aStringWithAPercentSignIsKeptAsWritten() throws Exception {
        Bundle bundle = entry("<characteristic uuid=\"c\" type=\"Branding\">"
                + "<parm name=\"Message\" value=\"100% secure\" type=\"string\"/>"
                + "<parm name=\"Footer\" type=\"bundle\"><bundle>"
                + "<parm name=\"Text\" value=\"50% off\" type=\"string\"/></bundle></parm>"
                + "</characteristic>", "c");

        assertEquals("100% secure", bundle.getString("Message"));
        assertEquals("50% off", bundle.getBundle("Footer").getString("Text"));
    }

    @Test
    public void escapedCharactersInArraysAndNestedBundlesKeepTheirValues() throws Exception {
        Bundle bundle = entry("<characteristic uuid=\"c\" type=\"Wifi\">"
                + "<parm name=\"Ssids\" type=\"string-array\"><array><string>AT&amp;T</string></array></parm>"
                + "<parm name=\"Servers\" type=\"bundle_array\"><bundle_array><bundle>"
                + "<parm name=\"Name\" value=\"R&amp;D\" type=\"string\"/>"
                + "<parm name=\"Note\" type=\"string\">a &lt;b&gt;</parm>"
                + "</bundle></bundle_array></parm>"
                + "<parm name=\"Proxy\" type=\"bundle\"><bundle>"
                + "<parm name=\"Auth\" type=\"bundle\"><bundle>"
                + "<parm name=\"User\" value=\"&quot;Q&amp;A&quot;\" type=\"string\"/>"
                + "<parm name=\"Realm\" type=\"string\">R&amp;D</parm>"
                + "</bundle></parm></bundle></parm>"
                + "</characteristic>", "c");

        assertArrayEquals(new String[]{"AT&T"}, bundle.getStringArray("Ssids"));
        Parcelable[] servers = bundle.getParcelableArray("Servers");
        assertEquals("R&D", ((Bundle) servers[0]).getString("Name"));
        assertEquals("a <b>", ((Bundle) servers[0]).getString("Note"));
        assertEquals("\"Q&A\"", bundle.getBundle("Proxy").getBundle("Auth").getString("User"));
        assertEquals("R&D", bundle.getBundle("Proxy").getBundle("Auth").getString("Realm"));
    }

    @Test
    public void aSingleStringOutsideAnArrayIsStored() throws Exception {
        Bundle bundle = entry("<characteristic uuid=\"c\" type=\"Wifi\">"
                + "<parm name=\"Ssid\" type=\"string-array\"><string>office</string></parm>"
                + "</characteristic>", "c");

        assertEquals("office", bundle.getString("Ssid"));
    }

    @Test
    public void aNestedCharacteristicIsAChildOfItsParent() throws Exception {
        Bundle bundle = entry("<characteristic uuid=\"p\" type=\"Vpn\"><parm name=\"Host\" value=\"vpn\"/>"
                + "<characteristic uuid=\"k\" type=\"Rules\"><parm name=\"Mode\" value=\"all\"/></characteristic>"
                + "</characteristic>", "p");

        assertEquals("all", bundle.getBundle("Rules").getString("Mode"));
    }
}
