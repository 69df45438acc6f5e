/*
 * Requests coarse-location and external-storage write permissions through the Dexter library, one
 * kind at a time. checkForLocation and checkStoragePermission run on separate serial background
 * queues and check the current grant first. If it is missing, they show either an explanation
 * dialog, whose dismissal starts the Dexter request, or a denied dialog, whose positive button
 * opens the app's system settings page. Shared asking flags block a new request of either kind
 * while one is open, so every path that ends a request must clear the flag it set.
 * Permanent-denial flags are learned from Dexter's denial response and kept only in this instance.
 */
package com.alvafen.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.persistence.UserManager;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

/**
 * Singleton scope gives one instance, so the flags below are shared by every activity that calls
 * it.
 */
@EBean(scope = EBean.Scope.Singleton)
public class PermissionsHelper {

    private static final String TAG = "PermissionsHelper";

    @App
    public AviOnApplication aviOnApplication;

    @RootContext
    protected Context context;

    private AlertDialog explanationDialog;
    private AlertDialog deniedDialog;

    /**
     * Set while the matching dialog is on screen; a second call to the same show method returns
     * early until that dialog's dismiss listener clears it.
     */
    private boolean isShowingExplanationDialog = false;
    private boolean isShowingDeniedDialog = false;

    /**
     * Each check method returns early while either flag is set, so a location request and a
     * storage request are not started together; if a path leaves its flag set, that permission
     * type stays blocked for the life of this instance.
     */
    private boolean isAskingForLocationPermission = false;
    private boolean isAskingForStoragePermission = false;

    /**
     * False until Dexter reports a permanent denial; they are not stored anywhere else, so a new
     * instance starts from false again.
     */
    private boolean isLocationPermissionPermanentlyDenied = false;
    private boolean isStoragePermissionPermanentlyDenied = false;

    /**
     * Needs a non-null context; the two wrappers below return false for null instead of calling
     * this.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationPermissionGranted(Context context) {
        return context != null && isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean isWriteExternalStoragePermissionGranted(Context context) {
        return context != null && isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns false for a null activity rather than passing it to ActivityCompat.
     */
    public static boolean shouldShowLocationRequestPermissionRationale(AuthorizedAviOnActivity activity) {
        return activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean shouldShowWriteExternalStorageRequestPermissionRationale(AuthorizedAviOnActivity activity) {
        return activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Runs on the serial background queue "locationPermit". If location is already granted, it
     * starts the BLE scan and clears the flag. Otherwise it shows the explanation dialog, unless a
     * permanent denial was recorded and no rationale is due, in which case it shows the settings
     * dialog.
     */
    @Background(serial = "locationPermit")
    public void checkForLocation(AuthorizedAviOnActivity activity) {
        // if we're asking for storage permission don't ask for location!
        if (isAskingForLocationPermission || isAskingForStoragePermission || activity == null || !activity.isAvailable()) {
            AviOnLogger.i(TAG, "checkForLocation() is already working");
            return;
        }
        // Set before any dialog is queued, so a second call on this queue returns early; each
        // branch or callback that follows must clear it.
        isAskingForLocationPermission = true;
        AviOnLogger.i(TAG, "checkForLocation()");

        // check if permission is already Granted!
        if (isLocationPermissionGranted(context)) {
            AviOnLogger.i(TAG, "Location permission already granted :)");
            // The null checks let this path finish without a BLE service; the flag is cleared in
            // both cases.
            if(aviOnApplication != null && aviOnApplication.getBLEService() != null)
                aviOnApplication.getBLEService().startScan();
            isAskingForLocationPermission = false;
            return;
        }

        // ask for permissions,
        // first explain why you need Location for AviOn
        if (shouldShowLocationRequestPermissionRationale(activity) || !isLocationPermissionPermanentlyDenied) {
            showExplanationPermissionsDialog(activity,
                    R.string.permission_title_location,
                    R.string.permission_msg_explanation_location,
                    true);

        }
        // or ask directly to settings!
        else {
            // Passing false makes it non-cancelable, so back presses and outside taps do not close
            // it; the settings button does.
            showDeniedPermissionsDialog(activity,
                    R.string.permission_title_location,
                    R.string.permission_msg_required_location,
                    false);
        }
    }

    /**
     * Reached only from the explanation dialog's dismiss listener. If Dexter already has a request
     * open, this one is dropped and the location flag is cleared.
     */
    private void askForLocationPermission(final AuthorizedAviOnActivity activity) {
        // Ends this request without asking while Dexter already has a request open.
        if(Dexter.isRequestOngoing()) {
            isAskingForLocationPermission = false;
            return;
        }

        // Open Permissions dialog to AUTHORIZE ACCESS_COARSE_LOCATION
        Dexter.checkPermission(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                AviOnLogger.i(TAG, "Location permission just granted :)");
                // Reads the BLE service from the application singleton rather than the injected
                // field, then pauses and resumes it once the grant arrives.
                AviOnApplication.getInstance().getBLEService().pauseAndResume();
                isAskingForLocationPermission = false;
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                AviOnLogger.i(TAG, "Location permission onPermissionDenied(), permanently -> " + response.isPermanentlyDenied());
                // Records whether the denial is permanent, so the next checkForLocation goes to
                // the settings dialog when no rationale is due.
                isLocationPermissionPermanentlyDenied = response.isPermanentlyDenied();
                isAskingForLocationPermission = false;
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                AviOnLogger.i(TAG, "Location permission onPermissionRationaleShouldBeShown()");
                token.continuePermissionRequest();
            }
        }, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Stops BLE right after the system request is issued; the grant callback above resumes it.
        if(AviOnApplication.getInstance().getBLEService() != null)
            AviOnApplication.getInstance().getBLEService().stopBLE();
    }

    /**
     * Runs on the main thread, posted there by the subclass, so the background check has already
     * returned when this executes. The location argument picks which asking flag to clear and
     * which request to make after dismissal.
     */
    @UiThread
    protected void showExplanationPermissionsDialog(final AuthorizedAviOnActivity activity, @StringRes int title, @StringRes int message, final boolean location) {
        AviOnLogger.i(TAG, "showExplanationPermissionsDialog()");
        // Bailing out must clear the caller's asking flag, or that permission type would stay
        // blocked.
        if(isShowingExplanationDialog || activity == null || !activity.isAvailable()) {
            AviOnLogger.i(TAG, "showExplanationPermissionsDialog() is already working");
            if(location) isAskingForLocationPermission = false;
            else isAskingForStoragePermission = false;
            return;
        }
        isShowingExplanationDialog = true;

        explanationDialog = new CustomDialogBuilder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing triggers the listener set below, which makes the actual
                        // permission request.
                        dialog.dismiss();
                    }
                })
                .create();
        explanationDialog.show();
        // Attached after show(), so any dismissal of the dialog, not only the OK button, leads to
        // the permission request.
        explanationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(location)
                    askForLocationPermission(activity);
                else
                    askForStoragePermission(activity);
                // Cleared after the request call, so a second explanation cannot start while this
                // dismissal is still being handled.
                isShowingExplanationDialog = false;
            }
        });
    }

    /**
     * Offers the app-details settings page for a permission that can no longer be requested in the
     * app.
     */
    @UiThread
    protected void showDeniedPermissionsDialog(final AuthorizedAviOnActivity activity, @StringRes int title, @StringRes int message, boolean cancelable) {
        AviOnLogger.i(TAG, "showDeniedPermissionsDialog()");
        // A repeated call returns without touching the asking flags; the dialog already open
        // clears them when it is dismissed.
        if(isShowingDeniedDialog) {
            AviOnLogger.i(TAG, "showDeniedPermissionsDialog() is already working");
            return;
        }
        // Clears both flags, because this method is not told which permission it was called for.
        if(activity == null || !activity.isAvailable()) {
            isAskingForLocationPermission = false;
            isAskingForStoragePermission = false;
            return;
        }
        isShowingDeniedDialog = true;

        deniedDialog = new CustomDialogBuilder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(context.getString(R.string.settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Flags are reset before leaving the app for settings, so a later check
                        // can start again after the user returns.
                        isAskingForLocationPermission = false;
                        isAskingForStoragePermission = false;

                        dialog.dismiss();
                        //the user can authorize later
                        //open settings
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .create();
        deniedDialog.show();
        deniedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isAskingForLocationPermission = false;
                isAskingForStoragePermission = false;
                isShowingDeniedDialog = false;
            }
        });
    }

    /**
     * Runs on its own serial queue, "storagePermit". It decides between an explanation dialog, a
     * direct Dexter request, and the settings dialog, and shows the settings dialog only when
     * showSettingsIfPermanentlyDenied is true.
     */
    @Background(serial = "storagePermit")
    public void checkStoragePermission(AuthorizedAviOnActivity activity, boolean needForImages, boolean needForFirmware, boolean showSettingsIfPermanentlyDenied) {
        // if we're asking for location permission don't ask for storage!
        if (isAskingForStoragePermission || isAskingForLocationPermission  || activity == null || !activity.isAvailable()) {
            AviOnLogger.i(TAG, "checkStoragePermission() is already working");
            return;
        }
        // Location else Storage
        if(!isLocationPermissionGranted(context) && !aviOnApplication.canReachRab()) {
            AviOnLogger.i(TAG, "checkStoragePermission() no rab online and waiting for Location");
            return;
        }


        isAskingForStoragePermission = true;
        // Read before the request is marked in UserManager, so firstTimeAsking is true only when
        // UserManager had no earlier request recorded; the mark is written even if the permission
        // turns out to be granted.
        boolean firstTimeAsking = !UserManager.wasStoragePermissionRequested();
        UserManager.storagePermissionRequested(true);

        AviOnLogger.i(TAG, "checkStoragePermission()");

        // check if permission is already Granted!
        if (isWriteExternalStoragePermissionGranted(context)) {
            AviOnLogger.i(TAG, "WriteExternalStorage permission already granted");
            isAskingForStoragePermission = false;
            return;
        }

        // ask for permissions,
        // first explain why you need Storage for AviOn
        if (activity != null && (firstTimeAsking || shouldShowWriteExternalStorageRequestPermissionRationale(activity))) {
            if(needForImages)
                showExplanationPermissionsDialog(activity,
                        R.string.permission_title_storage,
                        R.string.permission_msg_explanation_storage,
                        false);
            else if(needForFirmware)
                showExplanationPermissionsDialog(activity,
                        R.string.permission_title_storage,
                        R.string.permission_msg_explanation_storage,
                        false);
            else
                showExplanationPermissionsDialog(activity,
                        R.string.permission_title_storage,
                        R.string.permission_msg_explanation_storage,
                        false);

        }
        // user denied permission on first try
        // ask directly on second try
        else if(!isStoragePermissionPermanentlyDenied)
            askForStoragePermission(activity);
        // or ask DIRECTLY to settings!
        else {
            AviOnLogger.i(TAG, "WriteExternalStorage permission denied permanently");
            if(showSettingsIfPermanentlyDenied) {
                if (needForImages)
                    showDeniedPermissionsDialog(activity,
                            R.string.permission_title_storage,
                            R.string.permission_msg_required_storage,
                            true);
                else if (needForFirmware)
                    showDeniedPermissionsDialog(activity,
                            R.string.permission_title_storage,
                            R.string.permission_msg_required_storage,
                            true);
                else
                    showDeniedPermissionsDialog(activity,
                            R.string.permission_title_storage,
                            R.string.permission_msg_required_storage,
                            true);
            } else
                isAskingForStoragePermission = false;
        }
    }


    /**
     * Reached from the explanation dialog's dismiss listener or directly from
     * checkStoragePermission on its background queue. Unlike the location request, it does not
     * touch BLE.
     */
    private void askForStoragePermission(final AuthorizedAviOnActivity activity) {
        if(Dexter.isRequestOngoing()) {
            isAskingForStoragePermission = false;
            return;
        }

        // Open Permissions dialog to AUTHORIZE WRITE_EXTERNAL_STORAGE
        Dexter.checkPermission(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                AviOnLogger.i(TAG, "Write external storage permission just granted :)");
                isAskingForStoragePermission = false;
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                AviOnLogger.i(TAG, "Write external storage onPermissionDenied(), permanently -> " + response.isPermanentlyDenied());
                isStoragePermissionPermanentlyDenied = response.isPermanentlyDenied();

                // permanently denied: point the user to settings
                if(isStoragePermissionPermanentlyDenied)
                    showDeniedPermissionsDialog(activity,
                            R.string.permission_title_storage,
                            R.string.permission_msg_required_storage,
                            true);
                else
                    isAskingForStoragePermission = false;
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                AviOnLogger.i(TAG, "Write external storage onPermissionRationaleShouldBeShown()");
                token.continuePermissionRequest();
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
