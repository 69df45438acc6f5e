/*
 * Common base activity that logs creation and restarts, exposes the application's BLE and changes
 * services, and offers UI-thread helpers for a single progress dialog, toasts and returning to
 * login.
 */
package com.alvafen.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.changes.ChangesService;
import com.alvafen.app.logger.AviOnLogger;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

@EActivity
public abstract class AviOnActivity extends AppCompatActivity {

    private static String TAG = AviOnActivity.class.getSimpleName();

    /**
     * Holds at most one progress dialog; publishProgress replaces it.
     */
    protected ProgressDialog progressDialog;

    @App
    public AviOnApplication aviOnApplication;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AviOnLogger.i(TAG, "Created " + this.getClass().getSimpleName());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AviOnLogger.i(TAG, "Restarted " + this.getClass().getSimpleName());
    }

    /**
     * Both getters read the application singleton on each call, so the result may be null.
     */
    protected BluetoothLeService getBLEService() {
        return AviOnApplication.getInstance().getBLEService();
    }

    protected ChangesService getChangesService() {
        return AviOnApplication.getInstance().getChangesService();
    }

    @UiThread
    public void publishProgress(int title, int message) {
        // Any earlier dialog is dismissed first, so a second call never stacks two dialogs.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(this, getString(title), getString(message), true);
    }

    @UiThread
    public void unpublishProgress() {
        try {
            // Dismiss errors, such as a window that is already gone, are only logged.
            if (progressDialog != null) progressDialog.dismiss();
        } catch (Exception e) {
            Log.e(TAG, "Error on unpublishProgress");
        }
    }

    @UiThread
    public void openLogin() {
        finish();
        AviOnApplication.getInstance().openLogin();
    }

    @UiThread
    public void showMessage(int message) {
        Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show();
    }

}
