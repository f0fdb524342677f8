/*
 * Shared base for the Robolectric tests: start() runs Main through its full startup and keeps the
 * activity and its WebView, and the @After hook destroys it. The page's answer is read as the
 * WebView's last loaded URL. lastUrl runs every queued main-looper task first, nextUrl runs only
 * the oldest one, and awaitPage polls while another thread works.
 */
package braledex.kiosko;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: Main started as the system starts it, destroyed after each test, and what the page got last. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<Main> controller;
    Main main;
    WebView view;

    void start() {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        view = main.findViewById(R.id.webview);
    }

    @After
    public void destroy() {
        // controller is null when no test called start, or when a test destroyed the activity
        // itself and cleared the field, so destroy is never called twice.
        if (null != controller) controller.destroy();
    }

    /** the last URL loaded into the WebView once the posted work has run: the page's answer */
    String lastUrl() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(view).getLastLoadedUrl();
    }

    /** the last URL loaded, once it is the expected one or after 5 s: the answer to work from another thread */
    String awaitPage(String expected) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s. A timeout throws nothing here; the caller's
        // assert then sees the wrong URL.
        for (int i = 0; i < 100 && !expected.equals(lastUrl()); i++) Thread.sleep(50);
        return lastUrl();
    }

    /** the URL loaded by the first posted task alone: the answer to the earliest of several calls */
    String nextUrl() {
        // Later tasks stay queued, so a following lastUrl still returns the answers of the later
        // calls.
        shadowOf(Looper.getMainLooper()).runOneTask();
        return shadowOf(view).getLastLoadedUrl();
    }
}
