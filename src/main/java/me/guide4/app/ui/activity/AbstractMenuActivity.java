/*
 * Base activity with a start-edge navigation drawer whose fragment switches between user and guest
 * by whether a session is stored. It also runs the avatar change flow: gallery pick (request 100)
 * or camera capture (101), optional rotation, square crop and upload. Login opens SignActivity
 * over a blurred screenshot (104). Logout deletes the session after a confirmation. Both login and
 * logout end with a drawer refresh, either from the sign-in result or from the "event_user_auth"
 * event caught by sessionReceiver. tmpPhotoFile is the state shared between launching the camera
 * and handling its result.
 */
package me.guide4.app.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.util.List;

import me.guide4.app.R;
import me.guide4.app.graphics.StackBlurManager;
import me.guide4.app.model.Session;
import me.guide4.app.model.rest.RequestError;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.task.account.RotateAvatarTask;
import me.guide4.app.task.account.UploadAvatarTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.task.session.DeleteSessionTask;
import me.guide4.app.ui.activity.user.SignActivity;
import me.guide4.app.ui.fragment.drawer.GuestDrawerFragment;
import me.guide4.app.ui.fragment.drawer.UserDrawerFragment;
import me.guide4.app.util.BitmapUtils;
import me.guide4.app.util.DialogFactory;
import me.guide4.app.util.FileUtils;
import me.guide4.app.util.SocialNetworkUtils;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;
import org.droidparts.bus.EventReceiver;
import org.droidparts.fragment.support.v4.Fragment;

public abstract class AbstractMenuActivity extends AbstractPurchaseActivity implements GuestDrawerFragment.Listener, UserDrawerFragment.Listener, DialogFactory.SingleItemListener, DialogFactory.YesListener {

    /**
     * Dialogs shown through this factory report back via onSingleItemSelected and onYesSelected,
     * which this activity implements.
     */
    @InjectDependency
    private DialogFactory dialogFactory;

    private SocialNetworkUtils socialNetworkUtils;

    @InjectView(id = R.id.drawer_layout)
    private DrawerLayout drawerLayout;

    @InjectView(id = R.id.container)
    private FrameLayout contentView;

    private ActionBarDrawerToggle drawerToggle;

    @InjectDependency
    private PrefsManager prefsManager;

    /**
     * Holds the camera output file from launching request 101 until its result arrives. It is kept
     * in the saved state so it survives recreation while the camera app is in front.
     */
    private File tmpPhotoFile = null;

    @Override
    protected int getMainLayoutResourceId() {
        return R.layout.abstract_menu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                R.drawable.menu_open_closed,
                R.string.drawer_open,  /* drawer description for accessibility */
                R.string.drawer_close  /* drawer description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Invalidating the menu re-runs onPrepareOptionsMenu, which hides or shows action
                // items depending on the drawer state.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        socialNetworkUtils = new SocialNetworkUtils(this);

        // Places the drawer fragment matching the current session before any auth events can
        // arrive.
        refreshFragment();

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        EventBus.registerReceiver(sessionReceiver);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If the nav drawer is open, hide action items related to the content view
        boolean drawerOpen = drawerLayout.isDrawerOpen(Gravity.START);
        // Every item is hidden while the drawer is open; for example, a three-item menu shows none
        // of its items.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(!drawerOpen);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The home button toggles the start drawer instead of navigating up.
            case android.R.id.home:
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (tmpPhotoFile != null) {
            outState.putString("captureTmpPhotoFile", tmpPhotoFile.getAbsolutePath());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the camera file path before super, so a pending request 101 result can still
        // find the photo.
        if (savedInstanceState.containsKey("captureTmpPhotoFile")) {
            tmpPhotoFile = new File (savedInstanceState.getString("captureTmpPhotoFile"));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Sign-in finished; on success the drawer is rebuilt because a session may now be stored.
        if (requestCode == 104) {
            if (resultCode == RESULT_OK) {
                refreshFragment();
            }
        } else if (requestCode == 100 || requestCode == 101) {
            switch (requestCode) {
                case 100:
                    if (resultCode == RESULT_OK) {
                        Uri selectedImage = data.getData();
                        String photoFile = FileUtils.getPath(this, selectedImage);
                        // A path that resolves to a network URL is uploaded as-is without
                        // cropping; local images go to the cropper first.
                        if (URLUtil.isNetworkUrl(photoFile)) {
                            uploadAvatar(photoFile);
                        } else {
                            beginCrop(selectedImage);
                        }
                    }
                    break;
                case 101:
                    if (resultCode == RESULT_OK) {
                        // The camera app wrote the photo into tmpPhotoFile, which was passed to it
                        // as EXTRA_OUTPUT.
                        final Uri capturedImage = Uri.fromFile(tmpPhotoFile);
                        int rotation = BitmapUtils.getRotation(this, capturedImage);
                        // With a non-zero rotation, the image is rotated first and cropped only if
                        // that task succeeds; a failure shows a server-error toast and stops the
                        // flow.
                        if (rotation != 0) {
                            AsyncTaskResultListener<Void> resultListener = new AsyncTaskResultListener<Void>() {
                                @Override
                                public void onAsyncTaskSuccess(Void data) {
                                    beginCrop(capturedImage);
                                }

                                @Override
                                public void onAsyncTaskFailure(Exception exception, int statusCode, List<RequestError> errors) {
                                    dialogFactory.showToast(R.string.error_server);
                                }
                            };
                            new RotateAvatarTask(getApplication(), resultListener, capturedImage).execute();
                        } else {
                            beginCrop(capturedImage);
                        }
                    }
                    break;
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.unregisterReceiver(sessionReceiver);
        super.onDestroy();
    }

    @Override
    public void doLogin() {
        // Snapshots the current content view and blurs it with radius 4 to serve as SignActivity's
        // backdrop; the outcome returns as request 104.
        Bitmap bitmap = BitmapUtils.getBitmapFromView(getWindow().getDecorView().findViewById(android.R.id.content));
        StackBlurManager sm = new StackBlurManager(bitmap);
        Bitmap blurredBitmap = sm.process(4);

        Intent intent = SignActivity.getIntent(this, blurredBitmap);
        startActivityForResult(intent, 104);
    }

    @Override
    public void doLogout() {
        // The sign-out confirmation continues in onYesSelected.
        dialogFactory.showSignoutDialog(this);
    }

    @Override
    public void doChangeAvatar() {
        // The chosen picker item arrives in onSingleItemSelected: 0 opens the gallery, 1 opens the
        // camera.
        dialogFactory.showImagePickerDialog(this);
    }

    @Override
    public void doPurchaseProduct() {
        showLoadingDialog();
        showAvailableProducts();
    }

    @Override
    public void onSingleItemSelected(int which) {
        switch (which) {
            case 0:
                // The gallery result arrives as request 100 and carries the picked image's Uri.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, 100);
                break;
            case 1:
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera is only launched when some app can handle the capture intent;
                // otherwise the choice does nothing.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    try {
                        tmpPhotoFile = FileUtils.createTmpImageFile(null);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        ex.printStackTrace();
                        // On an IOException the file stays null, so the camera is never started
                        // without a target file.
                        tmpPhotoFile = null;
                    }
                    // Continue only if a File is available
                    if (tmpPhotoFile != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpPhotoFile));
                        startActivityForResult(takePictureIntent, 101);
                    }
                }
                break;

        }
    }

    @Override
    public void onYesSelected() {
        // Both outcomes post "event_user_auth", so the drawer switches to the guest view even if
        // the server call fails. Only success also signs out of Google+ and Facebook.
        AsyncTaskResultListener<String> listener = new AsyncTaskResultListener<String>() {
            @Override
            public void onAsyncTaskSuccess(String data) {
                EventBus.postEvent("event_user_auth");
                socialNetworkUtils.logOutGPlus();
                socialNetworkUtils.fbLogout();
            }

            @Override
            public void onAsyncTaskFailure(Exception exception, int statusCode, List<RequestError> errors) {
                EventBus.postEvent("event_user_auth");
            }
        };

        Session session = prefsManager.getSession();
        // With no stored session, an empty sid is sent.
        new DeleteSessionTask(this, session != null ? session.sid : "", listener).execute();
    }

    private void refreshFragment() {
        Fragment f = getFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.left_drawer, f);
        // Allowing state loss lets a refresh triggered by a result or an event after
        // onSaveInstanceState commit instead of throwing.
        ft.commitAllowingStateLoss();
    }

    private Fragment getFragment() {
        Fragment f;
        Session session = prefsManager.getSession();
        // A stored session selects UserDrawerFragment; null selects GuestDrawerFragment.
        if (session != null) {
            f = UserDrawerFragment.getInstance();
        } else {
            f = GuestDrawerFragment.getInstance();
        }
        return f;
    }

    private void uploadAvatar(String photoFile) {
        // Success posts "event_avatar_changed" and shows a toast; failure shows the server's
        // request errors.
        AsyncTaskResultListener<String> listener = new AsyncTaskResultListener<String>() {
            @Override
            public void onAsyncTaskSuccess(String data) {
                EventBus.postEvent("event_avatar_changed");
                dialogFactory.showToast(R.string.success_avatar);
            }

            @Override
            public void onAsyncTaskFailure(Exception exception, int statusCode, List<RequestError> errors) {
                dialogFactory.showErrorDialog(errors);
            }
        };

        new UploadAvatarTask(this, photoFile, listener).execute();
    }

    private EventReceiver sessionReceiver = new EventReceiver() {
        @Override
        public void onEvent(String action, Object data) {
            // Only "event_user_auth" is handled; all other bus events are ignored.
            if (TextUtils.equals(action, "event_user_auth")) {
                refreshFragment();
            }
        }
    };

    private void beginCrop(Uri source) {
        // Every crop writes to the same "cropped" file in the cache directory, replacing the
        // previous one. asSquare forces a square selection.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        new Crop(source).output(outputUri).asSquare().start(this);
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            // The cropped file's path is what gets uploaded as the avatar.
            uploadAvatar(FileUtils.getPath(this, Crop.getOutput(result)));
        } else if (resultCode == Crop.RESULT_ERROR) {
            try {
                // The crop error is rethrown to reach its message. An empty message falls back to
                // a generic avatar error, and a cancelled crop (neither OK nor error) shows
                // nothing.
                throw Crop.getError(result);
            } catch (Throwable t) {
                String errMsg = t.getLocalizedMessage();
                if (!TextUtils.isEmpty(errMsg)) {
                    dialogFactory.showToast(errMsg);
                } else {
                    dialogFactory.showToast(R.string.error_choose_avatar);
                }
            }
        }
    }
}
