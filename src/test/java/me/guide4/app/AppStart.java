/*
 * Launches the app's first screen under Robolectric as a manual smoke run rather than an assertion
 * test. A stub server is reused or started on port 18443, CatalogActivity is set up, and the test
 * polls until its list holds data rows. It then walks the decor view for text and draws that same
 * view into a bitmap saved as a PNG.
 */
package me.guide4.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

import me.guide4.app.testing.TestHost;
import me.guide4.app.ui.activity.catalog.CatalogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The app's start with Robolectric as its Android host: starts the stub API server on its default
 * port unless one already runs there, launches the launcher activity, waits for the first screen,
 * prints its visible text and writes a PNG of it to target/start/catalog.png.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // An open port is taken to mean an earlier run's server is still up, so a second start on
        // the same port is avoided.
        if (!running(18443)) {
            StubServer.start(18443);
        }
        // This is called on both branches, whether or not this run started the server.
        StubServer.trustSelf();
        final Activity activity = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        // Passes once the list has rows beyond its headers and footers. With 1 header and 0
        // footers, a count of 2 means one data row has arrived. The limit is 20000 ms.
        TestHost.waitFor(new TestHost.Condition() {
            public boolean holds() {
                ListView list = (ListView) activity.findViewById(android.R.id.list);
                return list != null && list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
            }
        }, 20000);
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("---- screen text ----\n" + text + "---------------------");
        // The bitmap takes the decor view's laid-out size, which setup() has already produced; the
        // draw then renders the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/catalog.png");
        // mkdirs creates target/start on the first run; the stream then overwrites any earlier
        // PNG.
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Any failure to connect, such as a refused connection or an unknown host, is read as "not
     * running".
     */
    private static boolean running(int port) {
        try {
            new Socket("localhost", port).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Depth-first walk. A view that is not VISIBLE cuts off its whole subtree, so text inside a
     * hidden container never appears.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button and EditText are TextView subclasses, so their labels and contents are collected
        // as well; empty texts add no blank line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
