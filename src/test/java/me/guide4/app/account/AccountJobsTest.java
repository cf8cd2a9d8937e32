/*
 * Robolectric tests of the account jobs reached from the catalog drawer: sign up, sign in by email
 * or social network, sign out, renaming, password change and avatar upload, all against a shared
 * stub server. Actions are simulated through helpers that each end with settle(), which drains the
 * serial AsyncTask queue and idles the main looper. An assertion right after click, touch or
 * submit therefore sees the finished result. Sign-in state comes either from driving the sign
 * screen or from TestHost.signIn before the catalog starts, and activities launched through
 * start() are destroyed in tearDown.
 */
package me.guide4.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.soundcloud.android.crop.CropImageActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import me.guide4.app.R;
import me.guide4.app.model.Session;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.testing.TestHost;
import me.guide4.app.ui.activity.catalog.CatalogActivity;
import me.guide4.app.ui.activity.user.SignActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs, started from the catalog's drawer, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

    /**
     * Every controller made by start() is kept so tearDown can destroy it after the pending work
     * settles.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @AfterClass
    public static void stop() {
        TestHost.stopServer();
    }

    @Before
    public void setUp() {
        // The host is reset before each test because signUp points the app at a dead port partway
        // through.
        TestHost.pointAppAtServer();
        TestHost.mountStorage();
    }

    /** Activities left alive would still hear the bus events of the next test. */
    @After
    public void tearDown() {
        // Pending tasks are finished first, so no result arrives at an activity that is already
        // destroyed.
        settle();
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
    }

    /** Sign up: a taken email, then no server (an error dialog), then a new email. */
    @Test
    public void signUp() {
        CatalogActivity catalog = start(CatalogActivity.class, null);
        SignActivity sign = openSign(catalog);
        // An angle of 170 degrees touches just left of centre and slightly below it. This is the
        // sector that leads to the sign-up form in this test.
        touch(sign, 170);
        type(sign, R.id.signup_email, "anna@example.com");
        submit(sign, R.id.signup_password, "secret1");
        // The email is already registered, so the server refuses and the screen shows a toast
        // rather than a dialog.
        assertEquals(sign.getString(R.string.exists_email_error), ShadowToast.getTextOfLatestToast());
        // Nothing listens on port 1, so the next request fails to connect and the app shows its
        // error dialog instead.
        PreferenceManager.getDefaultSharedPreferences(sign).edit().putString("api_host", "https://localhost:1").commit();
        type(sign, R.id.signup_email, "nina@example.com");
        submit(sign, R.id.signup_password, "secret1");
        assertEquals(sign.getString(R.string.error), String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        TestHost.pointAppAtServer();
        // Only the password is resubmitted, because the new email is still in its field from the
        // failed attempt.
        submit(sign, R.id.signup_password, "secret1");
        // This dialog's negative button leads to the sign screen finishing, which the next
        // assertion checks.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(sign.isFinishing());
        // The catalog is still alive behind the sign screen and shows the new account's email in
        // its drawer header.
        assertEquals("nina@example.com", text(catalog, R.id.header_email_text_view));
    }

    @Test
    public void signInByEmail() {
        CatalogActivity catalog = start(CatalogActivity.class, null);
        SignActivity sign = openSign(catalog);
        touch(sign, 0);
        type(sign, R.id.signin_email, "anna@example.com");
        submit(sign, R.id.signin_password, "wrong12");
        // A wrong password produces a toast, and the screen stays open for a second try in the
        // same activity.
        assertEquals(sign.getString(R.string.validation_exception_incorrect_login), ShadowToast.getTextOfLatestToast());
        submit(sign, R.id.signin_password, "anna123");
        assertTrue(sign.isFinishing());
        assertEquals("anna@example.com", text(catalog, R.id.header_email_text_view));
    }

    /** Facebook on the left of the social panel, Google on its right: each its own account. */
    @Test
    public void signInBySocialNetwork() {
        CatalogActivity catalog = start(CatalogActivity.class, null);
        SignActivity sign = openSign(catalog);
        // A touch at 90 degrees, straight down, comes before each provider choice: 170 degrees, on
        // the left, picks Facebook, and 0 degrees, on the right, picks Google.
        touch(sign, 90);
        touch(sign, 170);
        assertTrue(sign.isFinishing());
        assertTrue(text(catalog, R.id.header_email_text_view).endsWith("@facebook.local"));
        // The second sign screen is built from SignActivity.getIntent instead of a drawer click.
        sign = start(SignActivity.class, SignActivity.getIntent(catalog, null));
        touch(sign, 90);
        touch(sign, 0);
        assertTrue(sign.isFinishing());
        assertTrue(text(catalog, R.id.header_email_text_view).endsWith("@google.local"));
    }

    @Test
    public void signOut() {
        // Signing in through TestHost before the catalog starts makes it open already signed in.
        TestHost.signIn("tom@example.com", "tom123");
        CatalogActivity catalog = start(CatalogActivity.class, null);
        click(catalog.findViewById(R.id.logout_button));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // After the confirmed logout, the logout button is gone from the layout and the login
        // button is back.
        assertNull(catalog.findViewById(R.id.logout_button));
        assertNotNull(catalog.findViewById(R.id.btn_login));
    }

    /** The drawer shows tom's account and balance; a new name is saved, an empty one refused. */
    @Test
    public void drawerAccountAndName() {
        TestHost.signIn("tom@example.com", "tom123");
        CatalogActivity catalog = start(CatalogActivity.class, null);
        assertEquals("tom@example.com", text(catalog, R.id.header_email_text_view));
        assertEquals("$15.00", text(catalog, R.id.balance_text_view));
        // Clicking the lock toggle unlocks the editable account fields used below.
        click(catalog.findViewById(R.id.lock_toggle_button));
        // An empty name is refused with a toast, and the header keeps its old text.
        submit(catalog, R.id.edit_username_text_view, "");
        assertEquals(catalog.getString(R.string.error_account_invalid), ShadowToast.getTextOfLatestToast());
        submit(catalog, R.id.edit_username_text_view, "Tommy B");
        assertEquals("Tommy B", text(catalog, R.id.header_username_text_view));
    }

    /** Too short, mismatch, a wrong old password; then the change reaches the server. */
    @Test
    public void changePassword() {
        TestHost.signIn("pierre@example.com", "pierre123");
        CatalogActivity catalog = start(CatalogActivity.class, null);
        ToggleButton lock = (ToggleButton) catalog.findViewById(R.id.lock_toggle_button);
        click(lock);
        // A three-character password is refused locally as too short.
        changePassword(catalog, "pierre123", "abc", "abc");
        assertEquals(catalog.getString(R.string.password_too_short), ShadowToast.getTextOfLatestToast());
        changePassword(catalog, "pierre123", "newpass1", "newpass2");
        assertEquals(catalog.getString(R.string.password_mismatch), ShadowToast.getTextOfLatestToast());
        // A wrong old password gets past the local checks and is refused with a dialog rather than
        // a toast.
        changePassword(catalog, "wrong123", "newpass1", "newpass1");
        assertEquals(catalog.getString(R.string.error_wrong_old_password),
                String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        changePassword(catalog, "pierre123", "newpass1", "newpass1");
        // A successful change clears the fields, unchecks the lock and hides the unlocked layout.
        assertEquals("", text(catalog, R.id.edit_old_password_text_view));
        assertFalse(lock.isChecked());
        assertEquals(View.GONE, catalog.findViewById(R.id.unlocked_layout).getVisibility());
        // A null error from a fresh sign-in with the new password shows that the server stored the
        // change.
        assertNull(TestHost.signIn("pierre@example.com", "newpass1").error);
    }

    /**
     * The drawer shows the server's avatar. A camera photo taken sideways is turned upright before
     * the crop; a gallery picture is cropped, uploaded and shown.
     */
    @Test
    public void avatar() throws Exception {
        Session session = TestHost.signIn("anna@example.com", "anna123").result;
        File avatar = new MediaManager(RuntimeEnvironment.getApplication()).getAvatarForUser(session.account.uid);
        // The cached avatar is deleted first, so the drawer has to download it again and write it
        // back to the file.
        avatar.delete();
        CatalogActivity catalog = start(CatalogActivity.class, null);
        ImageView view = (ImageView) catalog.findViewById(R.id.avatar_image_view);
        assertTrue(TestHost.waitFor(loaded(view, null), 20000));
        assertTrue(avatar.exists());

        // Below API 30 targets a camera's file uri goes through the media provider, absent here.
        catalog.getApplicationInfo().targetSdkVersion = 30;
        // A fake camera activity matching ACTION_IMAGE_CAPTURE is registered so the app finds a
        // handler and fires the capture intent.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(catalog.getPackageManager()).addActivityIfNotPresent(camera);
        Shadows.shadowOf(catalog.getPackageManager()).addIntentFilterForActivity(camera, filter);
        click(view);
        // In the avatar dialog, item 1 starts the camera path and item 0 the gallery path.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent capture = Shadows.shadowOf(catalog).getNextStartedActivity();
        String photo = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // A 60×40 JPEG is marked with EXIF ROTATE_90, like a photo taken sideways, and written to
        // the path the capture intent asked for.
        writeJpeg(new File(photo), 60, 40);
        ExifInterface exif = new ExifInterface(photo);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The result carries no data because the camera writes to the EXTRA_OUTPUT file.
        Shadows.shadowOf(catalog).receiveResult(capture, Activity.RESULT_OK, null);
        settle();
        assertEquals(photo, Shadows.shadowOf(catalog).getNextStartedActivity().getData().getPath());
        // The width is now 40 instead of 60, so the file was rewritten upright before the crop
        // intent was sent for the same path.
        assertEquals(40, ImageIO.read(new File(photo)).getWidth());

        click(view);
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = Shadows.shadowOf(catalog).getNextStartedActivity();
        File picture = new File(catalog.getCacheDir(), "picked.jpg");
        // A 300×200 picture in the cache directory stands in for the gallery's choice and is
        // returned as a file URI.
        writeJpeg(picture, 300, 200);
        Shadows.shadowOf(catalog).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = Shadows.shadowOf(catalog).getNextStartedActivity();
        // The cropper is started from the exact intent the app fired, so it gets the picked
        // picture and the app's crop options.
        final CropImageActivity cropper = start(CropImageActivity.class, crop);
        // Done is clicked on every poll until the cropper finishes, because earlier clicks are
        // ignored while the frame is not ready.
        assertTrue(TestHost.waitFor(new TestHost.Condition() {
            public boolean holds() {
                // done does nothing until the crop frame is up
                cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
                return cropper.isFinishing();
            }
        }, 20000));
        // The current drawable is kept so the final wait passes only when a newly loaded picture
        // replaces it.
        Drawable before = view.getDrawable();
        // The cropper's own result code and intent are passed back to the catalog, as the system
        // would pass a finished activity's result.
        Shadows.shadowOf(catalog).receiveResult(crop, Shadows.shadowOf(cropper).getResultCode(), Shadows.shadowOf(cropper).getResultIntent());
        settle();
        assertEquals(catalog.getString(R.string.success_avatar), ShadowToast.getTextOfLatestToast());
        BufferedImage square = ImageIO.read(avatar);
        // Equal sides show that the uploaded avatar is the square crop, not the 300×200 original.
        assertEquals(square.getWidth(), square.getHeight());
        assertTrue(TestHost.waitFor(loaded(view, before), 20000));
    }

    // ------------------------------------------------------------ helpers

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    private SignActivity openSign(CatalogActivity catalog) {
        click(catalog.findViewById(R.id.btn_login));
        return start(SignActivity.class, Shadows.shadowOf(catalog).getNextStartedActivity());
    }

    /** Runs the app until its tasks (chains of up to three) are done and their results handled. */
    private static void settle() {
        // Three rounds cover task chains up to three long. In each round, a marker queued on
        // SERIAL_EXECUTOR runs only after the tasks queued before it, and idling the main looper
        // for one second of simulated time then delivers their results, which may queue the next
        // task.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            assertTrue(TestHost.waitFor(new TestHost.Condition() {
                public boolean holds() {
                    return done.getCount() == 0;
                }
            }, 20000));
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static void click(View view) {
        view.performClick();
        // Every click is settled, so the work it starts is finished when the caller asserts.
        settle();
    }

    /** A touch on the round panel at the given angle (degrees, 0 = right, 90 = down). */
    private static void touch(SignActivity sign, double angle) {
        View panel = sign.findViewById(R.id.iv_out);
        // The centre is at half the width and the radius at a quarter. For a 400-pixel panel, an
        // angle of 0 gives (300, 200), 90 gives (200, 300), and 170 gives about (101.5, 217.4).
        float c = panel.getWidth() / 2f;
        float r = panel.getWidth() / 4f;
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                c + (float) (r * Math.cos(Math.toRadians(angle))), c + (float) (r * Math.sin(Math.toRadians(angle))), 0));
        settle();
    }

    /**
     * Setting the text fires no editor action and no settle; submit is the helper that does both.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Types into the field, then its IME action, as the keyboard's done key gives it. */
    private static void submit(Activity a, int id, String text) {
        // Earlier toasts and dialogs are cleared, so the latest one read afterwards comes from
        // this submission only.
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        type(a, id, text);
        ((EditText) a.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    private static void changePassword(Activity a, String old, String password, String confirm) {
        // The old and new passwords are only typed; the editor action on the confirm field is what
        // sends the change.
        type(a, R.id.edit_old_password_text_view, old);
        type(a, R.id.edit_new_password_text_view, password);
        submit(a, R.id.edit_confirm_password_text_view, confirm);
    }

    private static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    /** Picasso's own drawable (a loaded picture, not the placeholder), other than the one given. */
    private static TestHost.Condition loaded(final ImageView view, final Drawable previous) {
        return new TestHost.Condition() {
            public boolean holds() {
                // Each poll idles the main looper for 50 ms, so Picasso's main-thread delivery can
                // run between checks.
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Drawable d = view.getDrawable();
                // The drawable is identified by its simple class name, which tells a loaded
                // picture apart from a placeholder.
                return d != null && d != previous && "PicassoDrawable".equals(d.getClass().getSimpleName());
            }
        };
    }

    private static void writeJpeg(File file, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The left half is painted with the graphics' default colour, and the right half stays as
        // the image was created.
        image.getGraphics().fillRect(0, 0, width / 2, height);
        ImageIO.write(image, "jpg", file);
    }
}
