/*
 * Shares images into SharePrintPhotos with ACTION_SEND and ACTION_SEND_MULTIPLE intents whose
 * streams point at the SharedFiles content provider under the shared.files authority. It then
 * checks the dialog shown, the pictures that reach the album and the notification that reports the
 * upload. Before each test, installSharingApp registers the provider and keeps the uploader
 * service object, so tests can reach its worker thread or unbind it. The share helper builds and
 * sets up the activity, and notification returns the first posted notification or null, which is
 * what the waits poll on.
 */
package com.belvilio.android.printphotos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.belvilio.android.printphotos.activities.PrintPhotos;
import com.belvilio.android.printphotos.activities.SharePrintPhotos;
import com.belvilio.android.printphotos.services.BelvilioUploaderService;
import com.belvilio.android.printphotosfull.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShareTest extends AppTestCase {

    /** The sharing app's part: each path is a file of that name, text/plain unless it ends in .jpg. */
    public static class SharedFiles extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.MIME_TYPE });
            cursor.addRow(new Object[] { uri.getPath().endsWith(".jpg") ? "image/jpeg" : "text/plain" });
            return cursor;
        }

        /**
         * Writes the name's content to a new temp file on each call and returns a read-only
         * descriptor; an IOException is rethrown as FileNotFoundException, the one checked
         * exception this method may declare.
         */
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                File file = File.createTempFile("shared", null);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(content(uri.getLastPathSegment()));
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new java.io.FileNotFoundException(e.toString());
            }
        }

        /** Larger than the uploader's 10 KiB buffer, so that it is written in several chunks. */
        static byte[] content(String name) {
            // For beach.jpg, "beach.jpg " is 10 characters, and 3000 repeats make 30000 bytes.
            return (name + " ").repeat(3000).getBytes();
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private BelvilioUploaderService uploader;

    @Before
    public void installSharingApp() {
        // Registers the provider under the authority that shared builds its URIs with.
        Robolectric.setupContentProvider(SharedFiles.class, "shared.files");
        uploader = uploaderService();
    }

    private static Uri shared(String name) {
        return Uri.parse("content://shared.files/" + name);
    }

    private static SharePrintPhotos share(Uri... uris) {
        Intent intent = uris.length == 1
                ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
                : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
        return Robolectric.buildActivity(SharePrintPhotos.class, intent.setType("image/*")).setup().get();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null until a notification is posted; only the first one is ever examined.
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    private static void assertDialog(String title, String message) {
        // Fails if no alert dialog has been shown, since it reads the latest one without a null
        // check.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void sharingOneImageUploadsItAndNotifies() {
        // Stored settings let the share log in and upload without any setup step.
        storeSettings(ALBUM, PASSWORD);
        SharePrintPhotos activity = share(shared("beach.jpg"));
        waitFor(() -> notification() != null);
        assertDialog("Uploading", app.getString(R.string.uploading_message));
        // The uploaded picture is titled Mobile Upload rather than by file name, and its bytes
        // must equal the full 30000-byte content, which takes several buffer-sized writes.
        assertEquals("Mobile Upload", service.pictures(ALBUM).get(0).title);
        assertArrayEquals(SharedFiles.content("beach.jpg"), service.pictures(ALBUM).get(0).bytes);
        assertEquals(app.getString(R.string.uploaded_message_title), shadowOf(notification()).getContentTitle());
        assertEquals(app.getString(R.string.uploaded_message), shadowOf(notification()).getContentText());
        // Tapping the notification must lead back to PrintPhotos.
        assertEquals(PrintPhotos.class.getName(),
                shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());

        // The negative button finishes the activity once the looper has run; unbinding afterwards
        // must make the uploader stop itself.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        uploader.onUnbind(null);
        assertTrue(shadowOf(uploader).isStoppedBySelf());
    }

    @Test
    public void sharingSeveralUploadsTheImagesAndSkipsTheRest() {
        // An album with a printing plan of 5 prints makes the dialog use the
        // uploading-and-printing message.
        service.addAlbum(ALBUM, PASSWORD, true, 5);
        storeSettings(ALBUM, PASSWORD);
        // Of four streams, the file: URI and the text/plain one are skipped, so exactly the two
        // provider .jpg files arrive, in the order shared.
        share(shared("a.jpg"), Uri.parse("file:///c.jpg"), shared("notes.txt"), shared("b.jpg"));
        assertDialog("Uploading", app.getString(R.string.uploading_and_printing_message));
        waitFor(() -> service.pictures(ALBUM).size() == 2);
        assertArrayEquals(SharedFiles.content("a.jpg"), service.pictures(ALBUM).get(0).bytes);
        assertArrayEquals(SharedFiles.content("b.jpg"), service.pictures(ALBUM).get(1).bytes);
    }

    @Test
    public void sharingAgainWhileTheServiceRunsUploadsAsWell() throws Exception {
        storeSettings(ALBUM, PASSWORD);
        share(shared("a.jpg"));
        waitFor(() -> notification() != null);
        // Reads the private mUploadThread by reflection and waits up to 10 seconds for it to end,
        // so the second share reaches a service whose first worker has finished.
        java.lang.reflect.Field worker = BelvilioUploaderService.class.getDeclaredField("mUploadThread");
        worker.setAccessible(true);
        Thread first = (Thread) worker.get(uploader);
        first.join(10000);
        share(shared("b.jpg"));
        waitFor(() -> service.pictures(ALBUM).size() == 2);
    }

    @Test
    public void recreatedWhileConnectingUploadsTheSharedImageOnce() {
        storeSettings(ALBUM, PASSWORD);
        // The album's request handlers need the service's lock, so holding it while the activity
        // is set up and recreated leaves the logins of both the first and the recreated activity
        // unanswered until the block ends.
        synchronized (service) {
            Robolectric.buildActivity(SharePrintPhotos.class, new Intent(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_STREAM, shared("a.jpg"))).setup().recreate();
        }
        // Both activities' logins answer the new one.
        waitFor(() -> ShadowAlertDialog.getShownDialogs().size() == 2);
        waitFor(() -> notification() != null);
        // Two login answers, yet exactly one picture: the shared image is uploaded once, not once
        // per activity.
        assertEquals(1, service.pictures(ALBUM).size());
    }

    @Test
    public void uploadRefusedByTheServiceNotifiesTheError() {
        storeSettings(ALBUM, PASSWORD);
        // The service answers the login only once the activity is up (its requests wait for the
        // stand-in's lock), and the album's password changes before the app has seen the answer.
        synchronized (service) {
            share(shared("a.jpg"));
        }
        // Runs tasks until the main looper has work queued, meaning the login answer has been
        // posted but not yet handled.
        runTasksUntil(() -> !shadowOf(Looper.getMainLooper()).isIdle());
        // Replacing the album with a new password also empties its pictures, so the upload's old
        // credentials are refused and the error notification follows.
        service.addAlbum(ALBUM, "changed", false, 0);
        waitFor(() -> notification() != null);
        assertEquals(app.getString(R.string.uploaded_error_message_title), shadowOf(notification()).getContentTitle());
        assertEquals(app.getString(R.string.uploaded_error_message), shadowOf(notification()).getContentText());
        assertTrue(service.pictures(ALBUM).isEmpty());
    }

    @Test
    public void sharingBeforeSetupAsksForSetupAndOkFinishes() {
        // With no stored settings, the share asks for setup instead of connecting, and the
        // negative (OK) button finishes the activity.
        SharePrintPhotos activity = share(shared("a.jpg"));
        assertDialog("Setup Photo Print App", app.getString(R.string.setup_required));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharingWithWrongStoredPasswordShowsNotConnectedAndUploadsNothing() {
        // A wrong stored password must end in the not-connected dialog with its try-again message
        // and no picture in the album.
        storeSettings(ALBUM, "wrong");
        share(shared("a.jpg"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertDialog(app.getString(R.string.not_connected_title), app.getString(R.string.not_connected_try_again_message));
        assertTrue(service.pictures(ALBUM).isEmpty());
    }
}
