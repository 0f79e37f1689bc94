/*
 * Tests the Play tab of PrintPhotos against StubPrintService. Most tests store pictures in the
 * album, launch with saved settings, wait for the adapter to connect, and then check the grid,
 * labels, overlays, the details dialog, refresh, and the not-connected case. The last test
 * exercises BitmapLoader directly, with an image larger than one chunk and with parallel loads.
 * AppTestCase re-adds the album and resets the adapter's connection, its picture list and the
 * thumbnail singleton before each test.
 */
package com.belvilio.android.printphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belvilio.android.printphotos.activities.PrintPhotos;
import com.belvilio.android.printphotos.dbadapters.ThumbnailDbAdapter;
import com.belvilio.android.printphotosfull.R;
import com.zenderel.network.BitmapLoader;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import printservice.StubPrintService;

public class PlayTabTest extends AppTestCase {

    private static final byte[] IMAGE = "image bytes".getBytes();

    private PrintPhotos openPlayTab() {
        // Settings are stored before launch so that PrintPhotos connects with them when it starts.
        storeSettings(ALBUM, PASSWORD);
        PrintPhotos activity = launch().get();
        // This waits for the connection, because before it the Play tab shows the not-connected
        // dialog instead, as the last tab test checks.
        waitFor(() -> activity.getBelvilioAdapter().isConnected());
        ((TabHost) activity.findViewById(R.id.tab_host)).setCurrentTabByTag("PLAY_TAB");
        return activity;
    }

    static GridView grid(PrintPhotos activity) {
        return (GridView) activity.findViewById(R.id.pictures);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static ImageView thumbnail(PrintPhotos activity, int position) {
        // Each grid cell is a FrameLayout whose child 0 is the thumbnail and whose child 1 is the
        // status overlay.
        return (ImageView) ((FrameLayout) grid(activity).getChildAt(position)).getChildAt(0);
    }

    /** The bitmap that the app set, not the placeholder. */
    private static Bitmap shownBitmap(ImageView view) {
        // A drawable created from the nobody placeholder counts as no bitmap, so callers can wait
        // for a real thumbnail.
        return shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.nobody
                ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void playTabShowsAlbumWithPlaceholdersAndQueuedOverlayOnQueuedPictureOnly() {
        // The album is re-added with a true flag and a count of 1, and the asserts below expect
        // "Prints used this month: 1", a ship date on the first of a month, and a queued overlay
        // on the first picture only.
        service.addAlbum(ALBUM, PASSWORD, true, 1);
        service.store(ALBUM, "Beach", null, null, IMAGE);
        service.store(ALBUM, "Hills", null, null, IMAGE);
        service.store(ALBUM, "Lake", null, null, IMAGE);
        PrintPhotos activity = openPlayTab();
        // One task at a time: a thumbnail needs a task of its own after the grid has its cells.
        runTasksUntil(() -> grid(activity).getChildCount() == 3);
        // runTasksUntil stopped before any thumbnail task ran, so every cell checked below still
        // shows the placeholder.
        assertEquals("Prints used this month: 1", text(activity.getWindow().getDecorView(), R.id.prints_label));
        // The pattern accepts any year and month but requires day 01.
        assertTrue(text(activity.getWindow().getDecorView(), R.id.ship_date_label).matches("Next shipment date: \\d{4}-\\d\\d-01"));
        // A hidden progress bar and an enabled refresh button together show that the fetch has
        // finished.
        assertEquals(View.GONE, activity.findViewById(R.id.fetch_pictures_progress).getVisibility());
        assertTrue(activity.findViewById(R.id.refresh_page_button).isEnabled());
        for (int i = 0; i < 3; i++) {
            ImageView overlay = (ImageView) ((FrameLayout) grid(activity).getChildAt(i)).getChildAt(1);
            assertEquals(R.drawable.nobody, shadowOf(thumbnail(activity, i).getDrawable()).getCreatedFromResId());
            // Only cell 0 shows its overlay; the others are INVISIBLE, which keeps their space,
            // rather than GONE.
            assertEquals(i == 0 ? View.VISIBLE : View.INVISIBLE, overlay.getVisibility());
            if (i == 0) {
                assertEquals(R.drawable.queued_status, shadowOf(overlay.getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void thumbnailIsStoredOnceFetchedAndShownFromTheTableNextTime() {
        service.store(ALBUM, "Beach", null, null, IMAGE);
        PrintPhotos first = openPlayTab();
        waitFor(() -> grid(first).getChildCount() == 1 && shownBitmap(thumbnail(first, 0)) != null);
        // The thumbnail URI is the key of its row in the thumbnail table.
        String uri = first.getBelvilioAdapter().getPictureAt(0).mThumbnail;
        ThumbnailDbAdapter thumbnails = ThumbnailDbAdapter.getInstance(app);
        // Exactly one row shows that the fetched thumbnail was stored once.
        assertEquals(1, thumbnails.fetchThumbnail(uri).getCount());
        Parcel parcel = Parcel.obtain();
        parcel.writeValue(Bitmap.createBitmap(7, 3, Bitmap.Config.ARGB_8888));
        // The row is overwritten with a parcelled 7 by 3 bitmap, so a width of 7 in the second
        // activity can only have come from the table.
        thumbnails.updateThumbnail(uri, parcel.marshall());

        // A second launch in the same test keeps the thumbnail singleton and its rows, because the
        // reset runs only before each test.
        PrintPhotos second = openPlayTab();
        waitFor(() -> grid(second).getChildCount() == 1 && shownBitmap(thumbnail(second, 0)) != null);
        assertEquals(7, shownBitmap(thumbnail(second, 0)).getWidth());
    }

    @Test
    public void tappingPictureShowsDetailsThenMediumImage() {
        service.addAlbum(ALBUM, PASSWORD, true, 1);
        StubPrintService.Picture beach = service.store(ALBUM, "Beach", null, null, IMAGE);
        service.store(ALBUM, "", null, null, IMAGE);
        PrintPhotos activity = openPlayTab();
        waitFor(() -> grid(activity).getChildCount() == 2);
        // The expected text takes the yyyy-MM-dd prefix of createdAt and formats it as
        // month/day/year, the way the dialog shows it.
        String date = new SimpleDateFormat("MM/dd/yyyy").format(java.sql.Date.valueOf(beach.createdAt.substring(0, 10)));

        grid(activity).performItemClick(grid(activity).getChildAt(0), 0, 0);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals(date, text(details.getWindow().getDecorView(), R.id.picture_date));
        assertEquals("Beach", text(details.getWindow().getDecorView(), R.id.picture_title));
        // With the count of 1 set above, the first picture is QUEUED while the second shows [Not
        // Printed].
        assertEquals("QUEUED", text(details.getWindow().getDecorView(), R.id.picture_print_status));
        // The medium image loads asynchronously, so the progress bar shows and the picture stays
        // GONE until it arrives, and then they swap.
        assertEquals(View.VISIBLE, details.findViewById(R.id.picture_details_progress).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.picture).getVisibility());
        waitFor(() -> details.findViewById(R.id.picture).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, details.findViewById(R.id.picture_details_progress).getVisibility());
        assertTrue(shownBitmap((ImageView) details.findViewById(R.id.picture)) != null);

        details.dismiss();
        // The dismissed dialog object is read again after the second click, so it must be the same
        // dialog refilled for the new picture.
        grid(activity).performItemClick(grid(activity).getChildAt(1), 1, 1);
        // An empty title is shown as [None].
        assertEquals("[None]", text(details.getWindow().getDecorView(), R.id.picture_title));
        assertEquals("[Not Printed]", text(details.getWindow().getDecorView(), R.id.picture_print_status));
    }

    @Test
    public void refreshFetchesAgainAndShowsPictureAddedSince() {
        service.store(ALBUM, "Beach", null, null, IMAGE);
        PrintPhotos activity = openPlayTab();
        waitFor(() -> grid(activity).getChildCount() == 1);
        // The default album from AppTestCase has no ship date, so the label reads Never.
        assertEquals("Next shipment date: Never", text(activity.getWindow().getDecorView(), R.id.ship_date_label));
        service.store(ALBUM, "Hills", null, null, IMAGE);
        activity.findViewById(R.id.refresh_page_button).performClick();
        // The click disables refresh at once, before the new fetch completes.
        assertFalse(activity.findViewById(R.id.refresh_page_button).isEnabled());
        waitFor(() -> grid(activity).getChildCount() == 2);
        // The picture added later appears at index 1, after the one already shown.
        assertEquals("Hills", activity.getBelvilioAdapter().getPictureAt(1).mTitle);
        assertTrue(activity.findViewById(R.id.refresh_page_button).isEnabled());
    }

    @Test
    public void playTabWhileNotConnectedShowsNotConnectedAndKeepsRefreshDisabled() {
        // No settings are stored, so the adapter never connects.
        PrintPhotos activity = launch().get();
        ((TabHost) activity.findViewById(R.id.tab_host)).setCurrentTabByTag("PLAY_TAB");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(app.getString(R.string.not_connected_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Without a connection no fetch runs, so refresh stays disabled and the picture list stays
        // empty.
        assertFalse(activity.findViewById(R.id.refresh_page_button).isEnabled());
        assertTrue(activity.getBelvilioAdapter().getPictures().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagesLargerThanOneChunkArriveWholeAlsoWhenLoadedAtOnce() throws InterruptedException {
        // Seeded random opaque pixels barely compress, so the 64 by 48 PNG is repeatable and
        // exceeds 8192 bytes, as the assert below confirms.
        Bitmap noise = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        java.util.Random random = new java.util.Random(7);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                noise.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
            }
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        noise.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertTrue(png.size() > 8192);
        StubPrintService.Picture picture = service.store(ALBUM, "Noise", null, null, png.toByteArray());

        String url = service.address() + "/pictures/" + picture.id + "/medium";
        Bitmap loaded = BitmapLoader.getImageBitmap(url);
        // sameAs compares every pixel, so a lost or reordered chunk fails the check.
        assertTrue(loaded.sameAs(noise));

        // Thumbnail threads load at once, and each load must read its own answer.
        String other = service.address() + "/pictures/" + service.store(ALBUM, "Text", null, null, new byte[1]).id + "/medium";
        // This counts loads whose result does not match the picture that was requested.
        java.util.concurrent.atomic.AtomicInteger wrong = new java.util.concurrent.atomic.AtomicInteger();
        Thread[] threads = new Thread[8];
        for (int i = 0; i < threads.length; i++) {
            // Even-numbered threads load the PNG and expect a bitmap, and odd-numbered threads
            // load the one-byte picture and expect null.
            boolean image = i % 2 == 0;
            threads[i] = new Thread(() -> {
                for (int k = 0; k < 300; k++) {
                    if ((BitmapLoader.getImageBitmap(image ? url : other) != null) != image) {
                        wrong.incrementAndGet();
                    }
                }
            });
            threads[i].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // Any count above zero means at least one load returned the wrong answer.
        assertEquals(0, wrong.get());
    }
}
