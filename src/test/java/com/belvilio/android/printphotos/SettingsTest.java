/*
 * Runs the PrintPhotos activity under Robolectric to check its settings flow. It covers saving an
 * album address and password, and the status views and dialogs that follow a right password, a
 * wrong one or an unreachable service. It also checks the prefilled fields and tab on a later
 * start, the new-account link, and what a recreate keeps. The static helpers read the current tab
 * tag and view visibility, and fill and submit the two fields; the Play tab's grid is read through
 * PlayTabTest.grid. Checks that depend on a login answer sit inside waitFor conditions rather than
 * being asserted at once.
 */
package com.belvilio.android.printphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.belvilio.android.printphotos.activities.PrintPhotos;
import com.belvilio.android.printphotos.activities.Record;
import com.belvilio.android.printphotos.dbadapters.SettingDbAdapter;
import com.belvilio.android.printphotosfull.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestCase {

    /**
     * Gives the tag of the tab the TabHost shows, compared against SETTING_TAB, RECORD_TAB or
     * PLAY_TAB in the tests.
     */
    static String tab(PrintPhotos activity) {
        return ((TabHost) activity.findViewById(R.id.tab_host)).getCurrentTabTag();
    }

    /**
     * True only for View.VISIBLE, so both INVISIBLE and GONE count as hidden.
     */
    static boolean shown(PrintPhotos activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Launches a fresh activity and saves on it; the overload below lets a test save on an
     * activity it has already driven.
     */
    static PrintPhotos save(String album, String password) {
        return save(launch(), album, password);
    }

    /**
     * Takes the controller's current activity, so after controller.recreate() it fills the new
     * instance, not the destroyed one.
     */
    static PrintPhotos save(ActivityController<PrintPhotos> controller, String album, String password) {
        PrintPhotos activity = controller.get();
        ((EditText) activity.findViewById(R.id.album_text)).setText(album);
        ((EditText) activity.findViewById(R.id.password_text)).setText(password);
        click(activity, R.id.setting_button);
        return activity;
    }

    /**
     * Reads the title of the most recent alert dialog, so it fails when no alert dialog has been
     * shown yet.
     */
    private static String latestTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void firstStartShowsWelcomeOnSettingsTab() {
        // With nothing stored, the first launch stays on the settings tab and greets with the
        // Welcome dialog.
        PrintPhotos activity = launch().get();
        assertEquals("SETTING_TAB", tab(activity));
        assertEquals("Welcome!", latestTitle());
    }

    @Test
    public void saveWithRightPasswordStoresOneRowAndConnects() {
        // An earlier row is stored first, so the count of 1 checked below shows that saving
        // replaced it rather than adding a second row.
        storeSettings("old@example.com", "old");
        PrintPhotos activity = save(ALBUM, PASSWORD);
        // The connection result appears later, so the ok label is awaited before its sibling views
        // are checked; by then the progress indicator must be hidden too.
        waitFor(() -> shown(activity, R.id.connection_status_ok_label));
        assertTrue(shown(activity, R.id.connection_status_ok_icon));
        assertFalse(shown(activity, R.id.connection_status_not_ok_label));
        assertFalse(shown(activity, R.id.authenticate_progress));
        Cursor settings = new SettingDbAdapter(app).open().fetchSettings();
        assertEquals(1, settings.getCount());
        assertEquals(ALBUM, settings.getString(settings.getColumnIndexOrThrow("album")));
    }

    @Test
    public void saveWithWrongPasswordShowsNotConnectedAndOkGoesToSettings() {
        PrintPhotos activity = save(ALBUM, "wrong");
        // Waits on the dialog title because the failed login is reported asynchronously.
        waitFor(() -> latestTitle().equals(app.getString(R.string.not_connected_title)));
        assertTrue(shown(activity, R.id.connection_status_not_ok_label));
        assertTrue(shown(activity, R.id.connection_status_not_ok_icon));
        assertFalse(shown(activity, R.id.connection_status_ok_label));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TabHost) activity.findViewById(R.id.tab_host)).setCurrentTabByTag("PLAY_TAB");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main looper's queued work so that the click's effect on the tab has happened
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SETTING_TAB", tab(activity));
    }

    @Test
    public void saveWhileServiceUnreachableShowsConnectivityError() {
        // With the service stopped, the same right credentials give the connectivity error title
        // instead of the not-connected one.
        stopService();
        save(ALBUM, PASSWORD);
        waitFor(() -> latestTitle().equals(app.getString(R.string.connectivity_error_title)));
    }

    @Test
    public void laterStartFillsFieldsConnectsAndStartsRecord() {
        storeSettings(ALBUM, PASSWORD);
        // Stored settings make a launch prefill both fields, pick RECORD_TAB and start the Record
        // activity, while the connection check still finishes later.
        PrintPhotos activity = launch().get();
        assertEquals(ALBUM, ((EditText) activity.findViewById(R.id.album_text)).getText().toString());
        assertEquals(PASSWORD, ((EditText) activity.findViewById(R.id.password_text)).getText().toString());
        assertEquals("RECORD_TAB", tab(activity));
        assertEquals(Record.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> shown(activity, R.id.connection_status_ok_label));
    }

    @Test
    public void newAccountButtonViewsNewAccountUrl() {
        PrintPhotos activity = launch().get();
        // Expects an ACTION_VIEW intent whose data is PrintPhotos.NEW_ACCOUNT_URL.
        click(activity, R.id.new_account_button);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PrintPhotos.NEW_ACCOUNT_URL, view.getDataString());
    }

    @Test
    public void recreatedActivityKeepsAlbumPasswordAndTab() {
        ActivityController<PrintPhotos> controller = launch();
        PrintPhotos activity = controller.get();
        ((EditText) activity.findViewById(R.id.album_text)).setText("typed@example.com");
        ((EditText) activity.findViewById(R.id.password_text)).setText("typed");
        // Recreates without saving: the typed text and the settings tab must survive in the new
        // instance.
        controller.recreate();
        activity = controller.get();
        assertEquals("typed@example.com", ((EditText) activity.findViewById(R.id.album_text)).getText().toString());
        assertEquals("typed", ((EditText) activity.findViewById(R.id.password_text)).getText().toString());
        assertEquals("SETTING_TAB", tab(activity));

        // On the Play tab, after a picture's details were shown and closed
        for (String title : new String[] {"Beach", "Hills", "Lake"}) {
            // Three pictures in the album give the Play tab's grid a known count of 3 to wait for.
            service.store(ALBUM, title, null, null, title.getBytes());
        }
        PrintPhotos saved = save(controller, ALBUM, PASSWORD);
        // Waits for the adapter to report a connection before switching to the Play tab.
        waitFor(() -> saved.getBelvilioAdapter().isConnected());
        ((TabHost) saved.findViewById(R.id.tab_host)).setCurrentTabByTag("PLAY_TAB");
        waitFor(() -> PlayTabTest.grid(saved).getChildCount() == 3);
        // Opens and closes the first picture's details dialog, so that the second recreate starts
        // from that state.
        PlayTabTest.grid(saved).performItemClick(PlayTabTest.grid(saved).getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().dismiss();
        controller.recreate();
        PrintPhotos restored = controller.get();
        assertEquals(ALBUM, ((EditText) restored.findViewById(R.id.album_text)).getText().toString());
        assertEquals(PASSWORD, ((EditText) restored.findViewById(R.id.password_text)).getText().toString());
        assertEquals("PLAY_TAB", tab(restored));
        waitFor(() -> PlayTabTest.grid(restored).getChildCount() == 3);
        // Both fetches that a recreate starts have answered well within this time.
        long end = System.currentTimeMillis() + 500;
        // A fixed 500 ms pause after the grid already shows 3 children gives any later fetch time
        // to add items; the next assertion then proves the count stays at 3 rather than, say, 6.
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(3, PlayTabTest.grid(restored).getChildCount());
        // Position 1 must open Hills, the second of Beach, Hills and Lake, so the restored grid
        // keeps the album's order and a working click listener.
        PlayTabTest.grid(restored).performItemClick(PlayTabTest.grid(restored).getChildAt(1), 1, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Hills", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.picture_title)).getText().toString());
    }
}
