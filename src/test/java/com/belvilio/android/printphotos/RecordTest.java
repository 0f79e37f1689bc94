/*
 * Runs Record the way PrintPhotos launches it. Settings are stored, PrintPhotos is launched, and
 * the intent it started for a result is used to build Record; Record's result is then delivered
 * back through receiveResult. The tests check that photos reach the album with their backprint
 * messages and simulated GPS fixes, that the tab buttons and Back return the right result, and
 * that capture stays disabled when the password is refused.
 */
package com.belvilio.android.printphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TabHost;

import com.belvilio.android.printphotos.activities.PrintPhotos;
import com.belvilio.android.printphotos.activities.Record;
import com.belvilio.android.printphotosfull.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import printservice.StubPrintService;

public class RecordTest extends AppTestCase {

    /**
     * These are kept between helpers so that each Record's result reaches the same PrintPhotos
     * with the same request intent.
     */
    private PrintPhotos printPhotos;
    private Intent recordIntent;

    /** PrintPhotos started with stored settings chooses the Record tab, which starts Record. */
    private Record startRecord(String password) {
        // The uploader service is registered for bindService before PrintPhotos or Record binds to
        // it.
        uploaderService();
        storeSettings(ALBUM, password);
        printPhotos = launch().get();
        // The wait ends on either a dialog or a connection, so the wrong-password case also
        // finishes.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || printPhotos.getBelvilioAdapter().isConnected());
        // By now PrintPhotos has started Record for a result, and this intent is reused for every
        // Record built in the test.
        recordIntent = shadowOf(printPhotos).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Record.class, recordIntent).setup().get();
    }

    private void returnToPrintPhotos(Record record) {
        ShadowActivity shadow = shadowOf(record);
        // Record must have called finish, otherwise there is no result to deliver.
        assertTrue(record.isFinishing());
        shadowOf(printPhotos).receiveResult(recordIntent, shadow.getResultCode(), shadow.getResultIntent());
    }

    private void takePhoto(Record record, String message, double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The fix is simulated before the capture so that it is the latest one when the backprint
        // is confirmed.
        shadowOf((LocationManager) record.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // click idles the main looper, so the backprint dialog is open when it returns.
        click(record, R.id.capture_button);
        AlertDialog backprint = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) backprint.findViewById(R.id.backprint_text)).setText(message);
        backprint.findViewById(R.id.backprint_button).performClick();
    }

    @Test
    public void twoPhotosReachTheAlbumWithTheirMessagesAndLocations() {
        Record record = startRecord(PASSWORD);
        assertTrue(record.findViewById(R.id.capture_button).isEnabled());
        takePhoto(record, "Hello from the beach", 48.5, 2.25);
        takePhoto(record, "And the hills", -33.75, 151.5);
        // Uploads run asynchronously, and the index checks below expect the album to keep capture
        // order.
        waitFor(() -> service.pictures(ALBUM).size() == 2);
        List<StubPrintService.Picture> pictures = service.pictures(ALBUM);
        assertEquals("Hello from the beach", pictures.get(0).title);
        // Latitude and longitude are compared as the strings the service stored.
        assertEquals("48.5", pictures.get(0).lat);
        assertEquals("2.25", pictures.get(0).lon);
        assertEquals("And the hills", pictures.get(1).title);
        assertEquals("-33.75", pictures.get(1).lat);
        assertEquals("151.5", pictures.get(1).lon);
    }

    @Test
    public void tabButtonsReturnToTheirTabsAndBackFinishesBoth() {
        Record record = startRecord(PASSWORD);
        click(record, R.id.play_tab_button);
        returnToPrintPhotos(record);
        TabHost tabs = (TabHost) printPhotos.findViewById(R.id.tab_host);
        assertEquals("PLAY_TAB", tabs.getCurrentTabTag());

        // A new Record is built from the same intent each time, as it would be if PrintPhotos
        // started it again.
        record = Robolectric.buildActivity(Record.class, recordIntent).setup().get();
        click(record, R.id.setting_tab_button);
        returnToPrintPhotos(record);
        assertEquals("SETTING_TAB", tabs.getCurrentTabTag());

        record = Robolectric.buildActivity(Record.class, recordIntent).setup().get();
        record.onBackPressed();
        returnToPrintPhotos(record);
        // Back in Record makes PrintPhotos finish as well.
        assertTrue(printPhotos.isFinishing());
    }

    @Test
    public void captureIsDisabledWhileNotConnected() {
        Record record = startRecord("wrong");
        // With the wrong password the adapter stays disconnected, so onResume's setConnected call
        // leaves capture disabled.
        assertFalse(record.findViewById(R.id.capture_button).isEnabled());
    }
}
