/*
 * Before each test, setUp starts Koin and the SDK context and loads a policy that forbids copying.
 * It then builds the copy/paste manager from the context's console preferences, its SDK settings
 * and the clipboard service. Each test checks the restricted behaviour first. It then reloads the
 * policy with copying allowed and checks again on the same manager or menu, so the second half
 * expects the settings to be read at call time. Koin and the context holder are process-wide, so
 * tearDown clears both before the next setUp starts them again.
 */
package app.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import app.actionmode.CopyPasteCallback;
import app.profile.settings.ShadowXmlParse;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.core.R;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.ui.widget.AWEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Copy, cut and the text menu under the console's data-loss-prevention settings, through the copy/paste manager the
 * SDK's application delegate builds (console preferences, SDK settings, clipboard) and an AW edit text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXmlParse.class)
public class CopyPastePolicyTest {

    private Application app;
    private ClipboardManager clipboard;
    private CopyPasteManager manager;
    private AWEditText text;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        KoinBootstrap.INSTANCE.startKoin(app); // as the SDK's start does
        SDKContext sdkContext = SDKContextHolder.getInstance();
        sdkContext.onAppStart(app);
        // Every test starts with copying forbidden, so the first asserts of each test see the
        // restriction.
        consoleAllowsCopying(false);
        clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Built once, after the policy load, and never rebuilt; clipboardText reads back this same
        // clipboard instance.
        manager = new DefaultCopyPasteManager(app, sdkContext.getConsolePreferences(), sdkContext.getSdkSettings(), clipboard);
        text = new AWEditText(app);
        // This is the text the allowed-copy assert expects on the clipboard; the cut assert
        // expects it gone from the field.
        text.setText("account 4711");
    }

    @After
    public void tearDown() {
        KoinContextHandler.INSTANCE.stop();
        SDKContextHolder.resetInstance();
    }

    /** The console's DLP settings, loaded as the SDK context loads the stored ones. */
    private static void consoleAllowsCopying(boolean allowed) {
        // Data-loss prevention is always switched on here, so only EnableCopyPaste varies; the
        // boolean is concatenated into the XML as true or false.
        SDKContextHolder.getInstance().getSdkSettings().load("<wap-provisioningdoc id=\"sdk\" name=\"SDK\">"
                + "<characteristic uuid=\"dlp\" type=\"DataLossPreventionV2\">"
                + "<parm name=\"EnableDataLossPrevention\" value=\"true\"/><parm name=\"EnableCopyPaste\" value=\"" + allowed + "\"/>"
                + "</characteristic></wap-provisioningdoc>");
    }

    private String clipboardText() {
        // Reads the first item of the primary clip as text. With no clip set this throws, so a
        // copy that placed nothing fails here rather than at an assert.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void copyAndCutPutTheRestrictionNoticeOnTheClipboardUnlessThePolicyAllowsCopying() {
        // The notice that replaces the text on the clipboard while copying is restricted; it is
        // read from the same resources, so the compare holds in any locale.
        String restricted = app.getString(R.string.awsdk_restricted_content);

        // A true result means the manager handled the copy itself rather than passing it back to
        // the widget.
        assertTrue(manager.onTextContextMenuItem(text, android.R.id.copy));
        assertEquals(restricted, clipboardText());

        manager.onTextContextMenuItem(text, android.R.id.cut);
        assertEquals(restricted, clipboardText());
        // Cut still empties the field even though only the notice reached the clipboard; with no
        // selection made, the whole text goes.
        assertEquals("", text.getText().toString());

        // Restored because the cut above left the field empty; without it the allowed copy would
        // have nothing to copy.
        text.setText("account 4711");
        // The manager is not rebuilt, so reloading the policy alone must let the next copy carry
        // the real text.
        consoleAllowsCopying(true);
        manager.onTextContextMenuItem(text, android.R.id.copy);
        assertEquals("account 4711", clipboardText());
    }

    @Test
    public void theTextMenuKeepsOnlyCutCopyPasteAndSelectAllWhileCopyingIsRestricted() {
        // The PopupMenu only supplies a real Menu to fill; it is never shown.
        Menu menu = new PopupMenu(app, text).getMenu();
        menu.add(0, android.R.id.cut, 0, "Cut");
        menu.add(0, android.R.id.copy, 0, "Copy");
        // An id that is none of the four kept actions, so it must go while copying is restricted.
        menu.add(0, 4242, 0, "Translate");
        menu.add(0, android.R.id.shareText, 0, "Share");
        menu.add(0, android.R.id.paste, 0, "Paste");
        menu.add(0, android.R.id.selectAll, 0, "Select all");

        new CopyPasteCallback(manager, new TextViewCallback()).filterMenuItems(menu);

        // Six items went in and Translate and Share came out, leaving cut, copy, paste and select
        // all: 4.
        assertEquals(4, menu.size());
        assertNull(menu.findItem(4242));
        assertNull(menu.findItem(android.R.id.shareText));
        assertNotNull(menu.findItem(android.R.id.paste));

        // With copying allowed the same filter removes nothing: the 4 remaining items plus the
        // re-added Translate make 5. Share is not re-added, so this count says nothing about it.
        consoleAllowsCopying(true);
        menu.add(0, 4242, 0, "Translate");
        new CopyPasteCallback(manager, new TextViewCallback()).filterMenuItems(menu);
        assertEquals(5, menu.size());
    }

    /** The text view's own action-mode callback, which the AW widgets wrap. */
    private static final class TextViewCallback implements ActionMode.Callback {
        /**
         * Accepts creation and preparation and handles no clicks, so the filtering seen comes from
         * CopyPasteCallback alone.
         */
        @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
        @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }
        @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
        @Override public void onDestroyActionMode(ActionMode mode) { }
    }
}
