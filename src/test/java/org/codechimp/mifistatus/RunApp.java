/*
 * Runs the real app against a live router and reports what its main screen shows; it asserts
 * nothing. Host starts MainActivity, runUntil waits until the screen has settled, then the visible
 * values and device-information rows are printed and the window is drawn to a PNG.
 */
package org.codechimp.mifistatus;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start, not a test: runs the app under Robolectric against the router at
 * -Drouter=HOST:PORT, prints what the main screen shows and writes a picture of it to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        Host host = new Host(System.getProperty("router", "127.0.0.1:8080"));
        final MainActivity activity = host.start();
        final long started = System.currentTimeMillis();
        // Done once users and traffic show and either the device list has loaded or the error bar
        // is up with more than 3 s gone since start, leaving the one-second device load time to
        // arrive.
        host.runUntil(() -> shown(activity.usersTextView) && shown(activity.bandwidthTextView)
                && (activity.listViewDeviceInformation.getAdapter() != null
                    || activity.errorBarView.getVisibility() == View.VISIBLE && System.currentTimeMillis() - started > 3000));

        System.out.println("== The main screen");
        if (activity.errorBarView.getVisibility() == View.VISIBLE)
            System.out.println("Error bar: " + activity.textViewErrorMessage.getText());
        System.out.println(activity.usersTextView.getText());
        System.out.println(activity.bandwidthTextView.getText());
        System.out.println(activity.wanIPAddressTextView.getText());
        System.out.println("Network type: " + activity.networkTypeTextView.getText());
        System.out.println("Signal icon: " + name(activity.signalImageView.getDrawable()));
        System.out.println("Battery icon: " + name(activity.batteryImageView.getBackground()));
        if (activity.listViewDeviceInformation.getAdapter() != null)
            for (String row : Host.rows(activity))
                System.out.println(row);

        View screen = activity.getWindow().getDecorView();
        // Native graphics mode makes drawing the window give real pixels rather than an empty
        // bitmap.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target folder must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture of the screen: target/screen.png");
    }

    private static boolean shown(TextView view) {
        // Empty text means the poll has not filled the view yet.
        return view.getText().length() > 0;
    }

    private static String name(Drawable drawable) {
        // A missing drawable or an id of 0 or less, one not made from a resource, prints none.
        int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return id <= 0 ? "none" : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
    }
}
