package com.belvilio.android.printphotos;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Puts back Android's own behaviour where Robolectric's shadows fake it (robolectric.properties).
 */
public class AndroidShadows {

    /**
     * Robolectric's showDialog prepares a managed dialog before creating it, and only the first
     * time; Android creates it first and prepares it at each showing, as PrintPhotos expects.
     */
    @Implements(Activity.class)
    public static class ShowDialog extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // @Direct calls Activity's real showDialog instead of going back through this shadow.
            return reflector(ActivityShowDialog.class, activity).showDialog(id, args);
        }

        @ForType(Activity.class)
        interface ActivityShowDialog {
            @Direct
            boolean showDialog(int id, Bundle args);
        }
    }

    /** Robolectric's TabHost keeps its tabs in a list, with no indicators and every content shown. */
    @Implements(TabHost.class)
    public static class AndroidTabHost extends ShadowViewGroup {
    }

    /**
     * With no methods of its own, this shadow lets the real TabSpec code run, just as
     * AndroidTabHost does for TabHost.
     */
    @Implements(TabHost.TabSpec.class)
    public static class AndroidTabSpec {
    }
}
