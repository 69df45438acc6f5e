/*
 * Base for the settings screens of a single item: each subclass supplies the view model through
 * createViewModel and handles rename, remove, refresh and the date and time display through the
 * abstract hooks. onCreate must run before anything else, since every other method reads the
 * shared viewModel. Picture changes leave through obtainImage with request code 1002 and come back
 * in onActivityResult, which saves the model and calls onImageActive. onPrepareOptionsMenu decides
 * which menu entries show from account type, mesh state, firmware status and installer capability.
 * fetchDate pings the device and only then reads its date and time, handing formatted strings to
 * the subclass.
 */
package com.alvafen.app.device.details;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.ble.response.ReadDateMessageResponse;
import com.alvafen.app.ble.response.ReadTimeMessageResponse;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.app.common.UnClaimProcess;
import com.alvafen.app.device.list.CloneConfigurationActivity_;
import com.alvafen.app.device.list.CloneConfigurationViewModel;
import com.alvafen.app.device.test.SendTestMessageActivity_;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.domain.Capability;
import com.alvafen.domain.Controller;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.User;
import com.alvafen.event.Subscriber;
import com.alvafen.util.AviOnEditText;
import com.alvafen.util.CustomDialogBuilder;
import com.alvafen.util.KeyboardUtils;
import com.alvafen.util.PermissionsHelper;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public abstract class ItemSettingsActivity<VM extends ItemViewModel> extends AuthorizedAviOnActivity implements Subscriber
{
    // FIELDS ===========================

    @Bean
    protected OverlayDialogHelper overlayDialogHelper;

    @ViewById(R.id.settings_header)
    protected SettingsHeader settingsHeader;

    @Bean
    protected UnClaimProcess unClaimProcess;

    // PROTECTED INTERFACE ==============

    protected VM viewModel;

    // ABSTRACT =========================

    protected abstract VM createViewModel();

    protected abstract boolean isRemoveEnabled();

    protected abstract void refresh() ;

    protected abstract void remove() ;

    protected abstract void onImageActive() ;

    protected abstract void updateName(String name);

    protected abstract void onDateInfoLoaded(String pDateInfo);

    protected abstract void onTimeInfoLoaded(String pTimeInfo);

    /***
     * Called when the device's date and time have not been set.
     */
    protected abstract void onDateAndTimeNotUpdated();

    // INTERNAL INTERFACE ===============

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created after super.onCreate; every other method dereferences viewModel, so nothing here
        // may run before this line.
        viewModel = createViewModel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_device_details, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Does nothing without editing permission; with it, it either requests storage permission or
     * starts the picker.
     */
    protected void obtainImage() {

        if (permissionsManager.isEditingAvailable(viewModel.getItem()))
        {

            if (PermissionsHelper.
                    isWriteExternalStoragePermissionGranted(this)) {
                // The BLE service is asked to extend its disconnect period before this activity
                // hands the screen to the picker.
                getBLEService().setExtendDisconnectPeriod(true);
                // Request code 1002 is what onActivityResult matches on; the intent carries
                // whatever viewModel.requestPicture() returns.
                startActivityForResult(
                        ObtainImageIntent.build(
                                getResources()
                                        .getString(R.string.take_picture_description),
                                viewModel.requestPicture(),
                                getBaseContext()),
                        1002);
            }
            else
            {
                permissionsHelper.checkStoragePermission(this, true, false, true);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful picture request is handled here; every result, handled or not, still
        // reaches super below.
        if (resultCode == RESULT_OK && requestCode == 1002)  {

            try {

                // When the result carries a URI, that URI is used; otherwise the no-argument
                // changePicture is called.
                if (data != null && data.getData() != null) {

                    viewModel.changePicture(data.getData());
                } else {

                    viewModel.changePicture();
                }

                // If changePicture or save throws FileNotFoundException, the error message is
                // shown and onImageActive is skipped.
                viewModel.save();

                onImageActive();

            } catch (FileNotFoundException e) {
                showMessage(R.string.error_fetch_image);
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void loadItemData() {

        // Chained setters fill the header from the model, stamp the image with the item's last
        // picture update and mark it selected.
        settingsHeader
                .setItemTitle(viewModel.getName())
                .setItemImage(viewModel.getPictureResource())
                .setItemImageDate(viewModel.getItem().getPictureLastUpdate())
                .setItemImageSelected(true);
    }

    @Click(R.id.settings_header_picture_button)
    protected void editPicture()
    {
        obtainImage();
    }

    @Click(R.id.editName)
    protected void editName() {

        // Editing permission gates the whole dialog; without it the tap does nothing.
        if (permissionsManager.isEditingAvailable(viewModel.getItem()))
        {
            final EditText input = new AviOnEditText(this);
            input.setText(viewModel.getName());

            final AlertDialog alertDialog = new CustomDialogBuilder(this)
                    .setTitle(
                            getString(R.string.edit_name)
                    )
                    .setCustomView(input)
                    .setPositiveButton(
                            getString(
                                    R.string.ok),
                            new DialogInterface.OnClickListener() {

                        // Left empty because the real positive-button handler replaces this
                        // listener after show, so the dialog does not close on invalid input.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //will be overrided below on default positive button return
                        }
                    })
                    .setNegativeButton(
                            getString(
                                    R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {

                                    KeyboardUtils.dismissKeyboard(

                                            ItemSettingsActivity
                                                    .this
                                                    .getBaseContext(),
                                            input);
                                }
                            })
                    .create();


            KeyboardUtils.showKeyboard(
                    alertDialog);

            // AlertDialog buttons are only available once the dialog is shown, so getButton and
            // the listener swap must come after show.
            alertDialog.show();

            input.selectAll();

            Button button =  alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Trimming rejects whitespace-only names: "   " trims to "", shows the error
                    // and keeps the dialog open.
                    if (TextUtils.isEmpty(
                            input.getText()
                                    .toString()
                                    .trim()
                    )
                            )
                    {
                        input.setError(
                                getString(
                                        R.string.device_name_empty)
                        );
                    }
                    else
                    {
                        // The untrimmed text is passed on, so " Lamp " reaches updateName with its
                        // spaces.
                        updateName(input.getText().toString());

                        KeyboardUtils.dismissKeyboard(

                                ItemSettingsActivity
                                        .this
                                        .getBaseContext(),
                                input);

                        alertDialog.dismiss();
                    }

                }
            });

        }

    }



    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = super.onPrepareOptionsMenu(menu);

        // Each item is looked up and null-checked, so a menu missing any entry is tolerated.
        if (menu != null) {

            boolean meshIsActive = getBLEService().isMeshActive();

            MenuItem removeItemMenu = menu.findItem(R.id.menu_remove);

            if(removeItemMenu != null) {
                // Remove is enabled and shown from the same isRemoveEnabled answer.
                removeItemMenu.setEnabled(isRemoveEnabled());
                removeItemMenu.setVisible(isRemoveEnabled());
            }

            // Test-account status requires an authenticated user; for such accounts send-message
            // is shown but only enabled while the mesh is active.
            boolean isTestAccount = User.isAuthenticated() && User.getInstance().getCredentials().isTestAccount();

            MenuItem sendMessage = menu.findItem(R.id.menu_send_message);

            if (sendMessage != null)
            {
                sendMessage.setVisible(isTestAccount);
                sendMessage.setEnabled(meshIsActive);
            }

            MenuItem forceOTA = menu.findItem(R.id.menu_force_ota);

            if (forceOTA != null) {
                // Force-OTA is limited to test accounts and to items that are devices or
                // controllers, and like send-message it needs an active mesh.
                forceOTA.setVisible(isTestAccount && (viewModel.isDevice() || viewModel.isController()));
                forceOTA.setEnabled(meshIsActive);
            }

            MenuItem otau = menu.findItem(R.id.menu_otau);

            if (otau != null) {

                // Over-the-air update shows only when every check passes: the item is upgradeable,
                // descriptor utils exist, the firmware needs an update, newer firmware is
                // available and the user may upgrade; each other branch hides it.
                if (viewModel.isUpgradeable()) {

                    // if current firmware is not actual and if there is an available firmware
                    if(viewModel.hardwareDescriptorUtils != null
                            && viewModel.hardwareDescriptorUtils.isFirmwareNeedsUpdate()) {

                        if (viewModel.hardwareDescriptorUtils.isAvailableFirmware()
                                && permissionsManager.isUpgradeAvailable(viewModel.getItem())) {

                            otau.setVisible(true);
                        }
                        else {

                            otau.setVisible(false);
                        }

                    }
                    else {

                        otau.setVisible(false);
                    }
                }
                else {

                    otau.setVisible(false);
                }
            }

            MenuItem info = menu.findItem(R.id.menu_info);

            if (info != null) {

                // Info shows only for items that carry a hardware descriptor.
                info.setVisible(viewModel.getItem().isHardwareDescriptorable());
            }

            boolean isInstaller = User.isAuthenticated() && User.getInstance().getCredentials().hasCapability(Capability.Installer);

            MenuItem clone = menu.findItem(R.id.menu_clone);

            if(clone != null) {
                // The short-circuit order matters: isController is tested before the casts to
                // HardwareDescriptorable and Controller. Clone then also needs a mains-powered
                // controller and a non-empty list of same-kind, non-battery controllers in the
                // current location.
                if(isInstaller && viewModel.isController() &&
                        !((HardwareDescriptorable)viewModel.getItem()).getHardwareDescriptor().isBatteryPowered() &&
                        !CloneConfigurationViewModel.getControllersOfSameKindAndNonBAttery((Controller) viewModel.getItem(), session.getCurrentLocation()).isEmpty()) {
                    clone.setVisible(true);
                }
                else {
                    clone.setVisible(false);
                }
            }

        }
        return result;
    }

    private void launchSendTestMessage() {

        SendTestMessageActivity_.intent(this)
                .deviceId(viewModel.getAviId())
                .start();
    }

    protected void backToHome() {

        // Progress is unpublished before finishing so no indicator outlives the screen.
        unpublishProgress();

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                backToHome();
                return true;
            case R.id.menu_remove:
                remove();
                return true;
            case R.id.menu_force_ota:

                if (User.getInstance().getCredentials().isTestAccount()) { forceOTA(); return true; }

            case R.id.menu_otau:
                launchOTAU();
                return true;
            case R.id.menu_send_message:

                if (User.getInstance().getCredentials().isTestAccount()) { launchSendTestMessage(); return true; }

            case R.id.menu_clone:
                // The clone screen is opened with this item's locator.
                CloneConfigurationActivity_.intent(this).itemLocator(viewModel.getLocator()).start();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @UiThread
    protected void launchOTAU() {

        OTAHelper.startOTA(viewModel.getItem(), this);
    }

    private void forceOTA() {

        getBLEService().ota(viewModel.getAviId());
    }

    /**
     * Reads the device's date and time only after a ping confirms they are set. readDate and
     * readTime are sent one after the other without waiting for either reply, and each result goes
     * to its own hook. A failed read reports nothing, while a failed ping or different flags calls
     * onDateAndTimeNotUpdated.
     */
    void fetchDate() {

        // Captured once so both follow-up reads address the same id the ping used.
        final Integer target = viewModel.getAviId();

        getBLEService().ping(viewModel.getAviId(), new MessageResponseCallback() {

            @Override
            public void onMessageEnd(MessageResponse response, MessageResponseCode responseCode) {

                PingMessageResponse pingResponse = (PingMessageResponse) response;

                // processPingInfo must accept the response, and the flags must equal DATE_TIME_SET
                // exactly, before any read is sent.
                if (viewModel.processPingInfo(response, responseCode) &&
                        PingMessageResponse.PingFlags.DATE_TIME_SET.equals(pingResponse.getFlags())) {

                    getBLEService().readDate(target, new MessageResponseCallback() {

                        @Override
                        public void onMessageEnd(MessageResponse response, MessageResponseCode responseCode) {

                            if (MessageResponseCode.SUCCESS.equals(responseCode)) {
                                ReadDateMessageResponse _response = (ReadDateMessageResponse) response;
                                // Locale.US fixes English month abbreviations; the pattern gives a
                                // three-letter month, a two-digit day and a four-digit year in the
                                // default time zone.
                                SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

                                if (!User.getInstance().getCredentials().isTestAccount()) {
                                    String dateInfo = df.format(_response.getDateFromDevice());
                                    onDateInfoLoaded(dateInfo);
                                }
                                else {
                                    SimpleDateFormat utcTimeFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                                    utcTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    // Test accounts get the local date followed by the UTC date in
                                    // parentheses on a new line.
                                    String dateInfo = df.format(_response.getDateFromDevice()) + "\n("+utcTimeFormat.format(_response.getDateFromDevice())+")";
                                    onDateInfoLoaded(dateInfo);
                                }
                            }
                        }
                    });

                    getBLEService().readTime(target, new MessageResponseCallback() {

                        @Override
                        public void onMessageEnd(MessageResponse response, MessageResponseCode responseCode) {

                            if (MessageResponseCode.SUCCESS.equals(responseCode)) {
                                ReadTimeMessageResponse _response = (ReadTimeMessageResponse) response;
                                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.US);

                                if (!User.getInstance().getCredentials().isTestAccount()) {
                                    String timeInfo = df.format(_response.getTimeFromDevice());
                                    onTimeInfoLoaded(timeInfo);
                                }
                                else {
                                    // The UTC copy carries a zone suffix, so a device five hours
                                    // behind UTC yields "09:30:00" then "(14:30:00 UTC)" on the
                                    // next line.
                                    SimpleDateFormat utcTimeFormat = new SimpleDateFormat("HH:mm:ss z", Locale.US);
                                    utcTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    String timeInfo = df.format(_response.getTimeFromDevice()) + "\n("+utcTimeFormat.format(_response.getTimeFromDevice())+")";
                                    onTimeInfoLoaded(timeInfo);
                                }
                            }
                        }
                    });

                } else {

                    // This path also covers a failed ping, not only a device whose clock was never
                    // set.
                    onDateAndTimeNotUpdated();
                }

            }
        });
    }

}
