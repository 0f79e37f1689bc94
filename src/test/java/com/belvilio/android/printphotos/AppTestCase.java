package com.belvilio.android.printphotos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.belvilio.android.printphotos.activities.PrintPhotos;
import com.belvilio.android.printphotos.dbadapters.SettingDbAdapter;
import com.belvilio.android.printphotos.dbadapters.ThumbnailDbAdapter;
import com.belvilio.android.printphotos.serviceadapters.BelvilioAdapter;
import com.belvilio.android.printphotos.services.BelvilioUploaderService;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import printservice.StubPrintService;

/**
 * Runs the app against the stand-in print service, as a fresh process would start it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Every test's album uses these credentials unless it passes others.
     */
    protected static final String ALBUM = "me@example.com";
    protected static final String PASSWORD = "secret";

    /** One per sandbox, started before BelvilioAdapter reads its address. */
    protected static StubPrintService service;
    /**
     * This is 0 at the first start. After that it holds the port the service was given, so a
     * restart keeps the address BelvilioAdapter has already read.
     */
    private static int port;

    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startService() throws Exception {
        if (service == null) {
            service = new StubPrintService(port);
            port = Integer.parseInt(service.address().replaceAll(".*:", ""));
            // This must be set before BelvilioAdapter reads the host, which happens only once per
            // sandbox.
            System.setProperty("printphotos.host", service.address());
        }
        service.addAlbum(ALBUM, PASSWORD, false, 0);
        // The app's singletons outlive a test as they outlive an activity; a new process has none.
        set(ThumbnailDbAdapter.class, null, "INSTANCE", null);
        set(BelvilioAdapter.class, BelvilioAdapter.getInstance(), "mConnected", false);
        // Pictures fetched by an earlier test would otherwise still be listed.
        BelvilioAdapter.getInstance().getPictures().clear();
    }

    /** Makes the print service unreachable until the next test starts it again on its port. */
    protected static void stopService() {
        service.stop();
        // Setting this to null makes the next startService build a new service on the saved port.
        service = null;
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // For a static field the target is null, as with INSTANCE above.
        field.set(target, value);
    }

    protected void storeSettings(String album, String password) {
        SettingDbAdapter settings = new SettingDbAdapter(app).open();
        settings.createSetting(album, password);
        settings.close();
    }

    /** Starts PrintPhotos as the launcher does, from the manifest's MAIN/LAUNCHER activity. */
    protected static ActivityController<PrintPhotos> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) throws if the manifest declares no launcher activity.
        ResolveInfo found = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(found.activityInfo.packageName, found.activityInfo.name);
        return Robolectric.buildActivity(PrintPhotos.class, launcher).setup();
    }

    /** Has the system create the uploader service for the app's bindService calls. */
    protected BelvilioUploaderService uploaderService() {
        BelvilioUploaderService uploader = Robolectric.setupService(BelvilioUploaderService.class);
        // From now on, the app's bindService to this component receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BelvilioUploaderService.class), uploader.onBind(null));
        return uploader;
    }

    /** Runs the main looper until the condition holds, while the app's threads and the service work. */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds, checking every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Runs the main looper's tasks one at a time, and none once the condition holds. */
    protected static void runTasksUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each task, so the task that makes it true is the last
        // one run.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            } else if (shadowOf(Looper.getMainLooper()).isIdle()) {
                // While the looper is idle, other threads are given time to post their results.
                Thread.yield();
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted before the caller makes its assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
