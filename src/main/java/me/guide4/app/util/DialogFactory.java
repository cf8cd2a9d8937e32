/*
 * Builds and shows the app's dialogs using the context given at construction, reached through
 * getContext. Most methods build an AlertDialog from string resources and show it at once, routing
 * button taps to small callback interfaces declared beside them; the callbacks receive any id
 * captured from the method's arguments. The purchase, point-of-interest and POI list dialogs are
 * shown as fragments instead, which requires the context to be a FragmentActivity. Buttons given a
 * null listener only dismiss the dialog and report nothing back.
 */
package me.guide4.app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.guide4.app.R;
import me.guide4.app.model.CreditPack;
import me.guide4.app.model.Geofence;
import me.guide4.app.model.rest.RequestError;
import me.guide4.app.ui.fragment.dialog.CreditsDialogFragment;
import me.guide4.app.ui.fragment.dialog.PoiDialogFragment;
import me.guide4.app.ui.fragment.dialog.PoiListDialogFragment;

import org.droidparts.util.ui.AbstractDialogFactory;

public class DialogFactory extends AbstractDialogFactory {


    /**
     * The base class keeps this context, and every builder, string lookup and activity start below
     * uses it.
     */
    public DialogFactory(Context context) {
        super(context);
    }



    /**
     * The neutral OK button has no listener, so tapping it only dismisses and nothing is reported
     * to the caller.
     */
    public void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.error);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok, null);
        builder.show();
    }

    /**
     * The arguments fill the resource string's format placeholders in order, as Context.getString
     * does, before the text is shown.
     */
    public void showErrorDialog(int resId, Object... params) {
        showErrorDialog(getContext().getString(resId, params));
    }

    /**
     * Each error is rendered with its toString and joined with a bare comma, for example "a,b". An
     * empty or null list shows an empty message.
     */
    public void showErrorDialog(List<RequestError> errors) {
        String errorStr = errors == null ? "" : TextUtils.join(",", errors);
        showErrorDialog(errorStr);
    }

    /**
     * Receives the zero-based index of the tapped list item.
     */
    public interface SingleItemListener {
        void onSingleItemSelected(int position);
    }

    /**
     * Items come from the set_poi_dialog_items array resource and the tapped index is passed on
     * unchanged, so 0 is the array's first entry; Cancel closes without a callback.
     */
    public void showImagePickerDialog(final SingleItemListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(R.array.set_poi_dialog_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onSingleItemSelected(which);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }

    /**
     * Single confirmation callback shared by several dialogs below; what it confirms depends on
     * which dialog called it.
     */
    public interface YesListener {
        void onYesSelected();
    }

    /**
     * Only the sign-out button reports back; No, a back press or an outside tap give no callback.
     */
    public void showSignoutDialog(final YesListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.sign_out_title);
        builder.setMessage(R.string.sign_out_msg);
        builder.setPositiveButton(R.string.sign_out_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onYesSelected();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    public interface GuideUpdateListener {
        void onUpdate(int gid);

        void onClickLater(int gid);
    }

    /**
     * The guide title fills the update_guide format string, and gid is captured so both callbacks
     * receive the guide they concern. Dismissing without a button calls neither callback.
     */
    public void showUpdateGuideDialog(final int gid, final GuideUpdateListener listener, String guideTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(String.format(getContext().getString(R.string.update_guide), guideTitle));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onUpdate(gid);
            }
        });
        builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClickLater(gid);
            }
        });
        builder.show();
    }

    public interface GuideDownloadListener {
        void onStartSelected(int gid);

        void onStopSelected(int gid);
    }

    public void showDownloadGuideDialog(final int gid, boolean isDownloading, final GuideDownloadListener listener,
                                        String guideTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(String.format(getContext().getString(R.string.download_guide), guideTitle));
        // isDownloading picks the positive button: false shows Yes and calls onStartSelected, true
        // shows Stop and calls onStopSelected, both with the captured gid. Cancel never calls the
        // listener.
        if (!isDownloading) {
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onStartSelected(gid);
                }
            });
        } else {
            builder.setPositiveButton(R.string.stop, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onStopSelected(gid);
                }
            });
        }
        builder.setNegativeButton(R.string.dialog_cancel, null);

        builder.show();
    }

    public interface PurchasesListener {
        void onPurchaseSelected(CreditPack pack);
    }

    public void showAvailablePurchasesDialog(ArrayList<CreditPack> packs, PurchasesListener listener) {
        // The context must be a FragmentActivity or this cast throws ClassCastException; the
        // listener is handed to the fragment, which reports the chosen pack.
        FragmentActivity activity = (FragmentActivity) getContext();
        CreditsDialogFragment fragment = CreditsDialogFragment.getInstance(activity.getString(R.string.credits_dialog_title), packs);
        fragment.setListener(listener);
        fragment.show(activity);
    }

    public void showPoiDialog(int geofenceId, String tourKey, Bitmap poiImage) {
        FragmentActivity activity = (FragmentActivity) getContext();
        // Shown without a listener, so nothing is reported back to the caller.
        PoiDialogFragment fragment = PoiDialogFragment.getInstance(geofenceId, tourKey, poiImage);
        fragment.show(activity);
    }

    public interface PoiListener {
        void onSelectPoi(Geofence geofence);
    }

    public void showPoiListDialog(int tourId, ArrayList<Geofence> geofences, PoiListener listener) {
        FragmentActivity activity = (FragmentActivity) getContext();
        // The geofence the user picks is reported through the PoiListener handed to the fragment;
        // this also needs a FragmentActivity context.
        PoiListDialogFragment fragment = PoiListDialogFragment.getInstance(tourId ,geofences);
        fragment.setListener(listener);
        fragment.show(activity);
    }

    /**
     * The caller supplies the message text; only OK reports back.
     */
    public void showPurchaseDialog(final YesListener listener, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.purchase);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onYesSelected();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }

    public void showCancelUploadDialog(final YesListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.notify_upload_cancel_message);
        // Continue dismisses silently while Cancel calls onYesSelected, so the listener fires when
        // the user confirms cancelling the upload.
        builder.setPositiveButton(R.string.dialog_continue, null);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onYesSelected();
            }
        });
        builder.show();
    }

    public void signUpWelcomeDialog(final YesListener yesListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.signup_to_see_guides);
        // There is no positive button: tapping continue-as-guest and cancelling by back press or
        // outside tap both call onYesSelected. A button tap dismisses rather than cancels, so the
        // cancel listener does not fire again and the listener runs once on either path.
        builder.setNegativeButton(R.string.continue_as_guest, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                yesListener.onYesSelected();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                yesListener.onYesSelected();
            }
        });
        builder.show();
    }

    /**
     * Two-way callback for dialogs where declining also needs handling.
     */
    public interface YesNoListener {
        void onYesSelected();

        void onNoSelected();
    }

    public void showCreditsNotEnoughDialog(String title, final YesNoListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.error);
        builder.setMessage(getContext().getResources().getString(R.string.credits_not_enough, title));
        builder.setPositiveButton(R.string.get_credits, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onYesSelected();
            }
        });
        // Unlike most dialogs here, Cancel also reports back through onNoSelected; a back press
        // calls neither method.
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onNoSelected();
            }
        });
        builder.show();
    }

    public void showConfirmPurchaseDialog(final YesListener listener, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.purchase);
        // The title is inserted into the purchase_buy string; only Buy reports back.
        builder.setMessage(getContext().getResources().getString(R.string.purchase_buy, title));
        builder.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onYesSelected();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }

    public interface LanguageListener {
        void onLanguageSelected(List<String> languages);
    }

    public void showLanguagesListDialog(final LanguageListener listener, HashMap<String, String> languages, final List<String> currentLang) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Names and codes come from values() and keySet() of the same HashMap, which iterate in
        // the same entry order, so index i in both lists is the same language; the displayed order
        // is the map's, not sorted.
        final List<String> langsNameList = new ArrayList<>(languages.values());
        final List<String> langsCodeList = new ArrayList<>(languages.keySet());

        // Pre-checks languages whose code is in currentLang; for example {en=English, de=German}
        // with currentLang [de] checks only German, wherever it falls in map order.
        final boolean[] checkedItems = new boolean[langsNameList.size()];
        for (int i = 0; i < langsNameList.size(); i++) {
            checkedItems[i] = currentLang.contains(langsCodeList.get(i));
        }

        // AlertDialog writes each toggle into checkedItems itself, so this listener can stay empty
        // and the OK handler reads the final state from the array.
        builder.setMultiChoiceItems(langsNameList.toArray(new String[langsNameList.size()]), checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Collects the codes, not the display names, of checked rows; with nothing checked
                // an empty list is still delivered. Back press delivers nothing.
                List<String> newCheckedList = new ArrayList<>();
                for (int i = 0; i < checkedItems.length; i++) {
                    if (checkedItems[i]) {
                        newCheckedList.add(langsCodeList.get(i));
                    }
                }
                listener.onLanguageSelected(newCheckedList);
            }
        });

        builder.show();
    }

    public void showNeedEnableGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.enable_gps_msg);
        builder.setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location settings screen from the factory's context; no result
                // comes back to the caller.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                getContext().startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }
}
