/*
 * Launches MainActivity under Robolectric and checks the startup wiring and the bridge methods
 * that act on the app rather than on levels: toasts, the fullscreen flag and stored settings.
 * launch() repeats the WebView lookup used by the database tests, so each test drives the object
 * the page sees as Android. The startup test also counts what soko.sql put in: 2 collections and 8
 * levels.
 */
package com.daldetro.soko02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The app as it starts: MainActivity launched, the bridge taken from its WebView. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    WebView webView;
    WebAppInterface bridge;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (WebAppInterface) Shadows.shadowOf(webView).getJavascriptInterface("Android");
    }

    @Test
    public void startShowsThePageWithTheBridgeAndTheShippedLevels() throws Exception {
        assertNotNull(bridge);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", Shadows.shadowOf(webView).getLastLoadedUrl());
        // Opening the asset shows that index.html is packaged, not only that the URL was set,
        // since open throws when the asset is absent.
        activity.getAssets().open("index.html").close();
        // A separate helper reads the database that the launch already created, so onCreate does
        // not run again here.
        SQLiteDatabase db = new DatabaseHelper(activity).getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT (SELECT COUNT(*) FROM collections), (SELECT COUNT(*) FROM levels)", null);
        cur.moveToFirst();
        assertEquals(2, cur.getInt(0));
        assertEquals(8, cur.getInt(1));
        cur.close();
        db.close();
    }

    @Test
    public void showToastShowsTheText() {
        bridge.showToast("Solved!");
        assertEquals("Solved!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void handleHideNoteBarTurnsFullscreenOnAndOff() throws Exception {
        int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // The flag is read as one bit of the window's flags: "true" sets it, null leaves it set
        // and "false" clears it.
        bridge.handleHideNoteBar("true");
        assertTrue((activity.getWindow().getAttributes().flags & fullscreen) != 0);
        bridge.handleHideNoteBar(null);
        assertTrue((activity.getWindow().getAttributes().flags & fullscreen) != 0);
        bridge.handleHideNoteBar("false");
        assertFalse((activity.getWindow().getAttributes().flags & fullscreen) != 0);
        // The page's calls arrive on the WebView's bridge thread, once the window is laid out.
        Thread bridgeThread = new Thread(() -> bridge.handleHideNoteBar("true"));
        // Idling the main looper first lets the window get its view root before the call runs off
        // the main thread.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        bridgeThread.start();
        bridgeThread.join();
        // Idling again runs anything the call posted to the main thread before the flags are
        // checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The window's own attributes change even when the call fails; its view root's do not.
        assertTrue((activity.getWindow().getDecorView().getViewRootImpl().mWindowAttributes.flags & fullscreen) != 0);
    }

    @Test
    public void settingsReadBackAndAnUnsetKeyGivesEmpty() {
        // A stored value reads straight back, and a key never set gives the empty string, not
        // null.
        bridge.setSettingsValue("sound", "off");
        assertEquals("off", bridge.getSettingsValue("sound"));
        assertEquals("", bridge.getSettingsValue("never_set"));
    }
}
