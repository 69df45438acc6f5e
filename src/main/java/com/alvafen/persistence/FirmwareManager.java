/*
 * Downloads and tracks firmware images for the devices and controllers in the session's current
 * location. checkFirmware runs in the background and collects candidate firmwares from the
 * matching products. For each one not yet available it starts a download task when storage
 * permission is granted; for one already available it posts AvailableFirmwareEvent right away. The
 * task fetches a URL through the REST client, streams the image to external storage, verifies its
 * MD5 when one is given, prunes older images of the same hardware and posts the event on success.
 * Files are named vendor-product-micro-id.img under the ota directory, and isAvailableFirmware
 * checks that path.
 */
package com.alvafen.persistence;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.AvailableFirmwareEvent;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Product;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.rest.FirmwareImage;
import com.alvafen.rest.MyAuthInterceptor;
import com.alvafen.rest.RestAPI;
import com.alvafen.util.MD5;
import com.alvafen.util.PermissionsHelper;
import com.alvafen.util.StringUtils;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

@EBean
public class FirmwareManager implements Subscriber{

    @RootContext
    protected Context context;

    @Bean
    protected AviOnSession aviOnSession;

    @Bean
    protected MyAuthInterceptor authInterceptor;

    @RestService
    public RestAPI myRestClient;

    @Bean
    protected PermissionsHelper permissionsHelper;

    /**
     * Inner class, so it uses this bean's REST client, auth interceptor and event manager. Only
     * the first Firmware passed to execute is handled.
     */
    class GetOTAImageURLTask extends AsyncTask<Firmware, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Firmware... params) {
            Firmware firmware = params[0];
            int firmwareID = firmware.getId();
            // Computing the path also creates the download directory.
            String destinationPath = getFirmwarePath(firmware);
            // Stays null until the download begins, so the catch deletes a file only once writing
            // could have started.
            File outputFile = null;
            try {
                AviOnLogger.i(TAG, "Getting firmware URL for ID: " + destinationPath);
                final RestTemplate restTemplate = myRestClient.getRestTemplate();
                final List<ClientHttpRequestInterceptor> interceptors = Lists.newArrayList();
                interceptors.add(authInterceptor);
                // Replaces any interceptors on the REST client's template with the auth
                // interceptor before the URL request.
                restTemplate.setInterceptors(interceptors);

                FirmwareImage firmwareImage = myRestClient.getFirmwareImageURL(firmwareID);
                AviOnLogger.i(TAG, "Getting firmware from: " + firmwareImage.getUrl());

                URL url = new URL(firmwareImage.getUrl());
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();
                // The length is discarded and not used to check the copy.
                urlConnection.getContentLength();

                outputFile = new File(destinationPath);

                InputStream input = new BufferedInputStream(urlConnection.getInputStream());
                // Nested finally blocks close the output, then the input, even when copying
                // throws.
                try {
                    OutputStream output = new FileOutputStream(outputFile);
                    try {
                        ByteStreams.copy(input, output);

                        output.flush();
                    } finally {
                        output.close();
                    }
                } finally {
                    input.close();
                }

                //Check md5
                if(!StringUtils.isNullOrEmpty(firmwareImage.getMd5()) && !MD5.checkMD5(firmwareImage.getMd5(), outputFile)){
                    outputFile.delete();
                    AviOnLogger.e(TAG, "Downloaded firmware MD5 error");
                    // if the MD5 does not match, do not continue
                    throw new Exception("Downloaded firmware MD5 error");
                } else {
                    AviOnLogger.i(TAG, "MD5 ok, Firmware downloaded to: " + destinationPath);
                }
                // Older images are pruned only after the new one has passed the check.
                deleteOldFirmware(firmware);

            } catch (Exception e) {
                AviOnLogger.e(TAG, "Error getting firmware for ID: " + firmwareID);
                e.printStackTrace();
                if (outputFile != null) {
                    outputFile.delete();
                }
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean firmwareAvailable) {
            // Runs on the main thread; Boolean.TRUE.equals also treats a null result as no
            // firmware.
            if(Boolean.TRUE.equals(firmwareAvailable)) {
                // firmware is available, post bus event
                eventManager.post(new AvailableFirmwareEvent());
            }
        }
    }
    /**
     * Each EventManager wraps the default EventBus, so events posted here reach subscribers
     * registered through any other instance.
     */
    private EventManager eventManager = new EventManager();
    private static String DOWNLOAD_DIR = "/ota/";
    private static String TAG = "FirmwareManager";

    @Background
    public void checkFirmware(){
        try {
            AviOnLogger.i(TAG, "Check firmware");
            Set<Firmware> firmwares = getFirmwaresPendingUpdate();
            if (firmwares != null) {
                for (Firmware firmware : firmwares) {
                    if (!firmware.isAvailable()) {
                        // Without write permission the firmware is only logged and skipped;
                        // nothing in this method retries it later.
                        if(PermissionsHelper.isWriteExternalStoragePermissionGranted(context)) {
                                // start the task of downloading firmware on to the device
                                GetOTAImageURLTask getOTAImageURLTask = new GetOTAImageURLTask();
                                getOTAImageURLTask.execute(firmware);
                        }
                        else {
                            AviOnLogger.i(TAG, "We don't have permissions to download firmware, ask for it");
                        }
                    }
                    else {
                        // firmware is available, post bus event
                        AviOnLogger.i(TAG, "Available firmware on check firmware");
                        // Posted once per available firmware, so several available firmwares
                        // produce several events.
                        eventManager.post(new AvailableFirmwareEvent());
                    }
                }
            }
        }
        catch (Exception e){
            AviOnLogger.e(TAG, "Error checking for firmware");
            e.printStackTrace();
        }
    }

    private static String getFirmwareFilenamePrefix(int vendor, int product, int micro) {
        // For example, vendor 12, product 5 and micro 2 give "12-5-2".
        return vendor + "-" + product + "-" + micro;
    }

    /**
     * Appends the firmware id to the prefix, so id 41 gives "12-5-2-41.img".
     */
    private static String getFirmwareFilename(Firmware firmware) {
        int firmwareID = firmware != null ? firmware.getId():0;
        // firmware filename's format: <vendor>-<product>-<microcontroller>-<firmwareID>.img
        return getFirmwareFilenamePrefix(firmware.getProduct().getVendorCode(), firmware.getProduct().getProductCode(), firmware.getMicrocontrollerId())
                + "-" + firmwareID + ".img";
    }

    private static File getFirmwareDir() {
        File downloadDir = new File(Environment.getExternalStorageDirectory() + DOWNLOAD_DIR);
        // Called on every path lookup; the directory is returned whether or not mkdirs created it.
        downloadDir.mkdirs();
        return downloadDir;
    }

    public static String getFirmwarePath(Firmware firmware) {
        return getFirmwareDir().toString() + "/" + getFirmwareFilename(firmware);
    }

    /**
     * Keeps the current image and deletes other files in the directory that share its
     * vendor-product-micro prefix, so keeping "12-5-2-41.img" removes "12-5-2-37.img". It always
     * returns false, and errors are logged, not thrown.
     */
    private boolean deleteOldFirmware(Firmware firmware) {
        try {
            String firmwareFilter = getFirmwareFilename(firmware);

            AviOnLogger.i(TAG, "Delete firmware on: " + getFirmwareDir());
            String state = Environment.getExternalStorageState();

            // Files are listed only when external storage is mounted; otherwise nothing is
            // deleted.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File[] files = getFirmwareDir().listFiles();
                int vendor = firmware.getProduct().getVendorCode();
                int product = firmware.getProduct().getProductCode();
                int micro = firmware.getMicrocontrollerId();
                for (int i = 0; i < files.length; i++) {
                    // do not delete current firmware version, delete only old versions
                    if (!files[i].getName().equals(firmwareFilter) && files[i].getName().startsWith(getFirmwareFilenamePrefix(vendor, product, micro))) {
                        AviOnLogger.i(TAG, "Deleting file in directory: " + files[i].getName());
                        files[i].delete();
                    }
                }
            }
        }
        catch (Exception e){
            AviOnLogger.e(TAG, "Error deleting firmware for product: " + firmware.getProduct().getName());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns an empty set when the session is not ready. Only DEVICE and CONTROLLER items are
     * read, and they must implement HardwareDescriptorable for the cast to pass.
     */
    private Set<Firmware> getFirmwaresPendingUpdate(){
        Set<Firmware> firmwares = Sets.newHashSet();
        if(aviOnSession.isReady()) {
            for (Item item : aviOnSession.getCurrentLocation().getItems()) {
                if (Item.Tag.DEVICE.equals(item.getTypeTag()) || Item.Tag.CONTROLLER.equals(item.getTypeTag())) {
                    HardwareDescriptor hwd = ((HardwareDescriptorable) item).getHardwareDescriptor();
                    int productID = hwd.getProductID();
                    int vendorID = hwd.getVendor();
                    // Products are matched by vendor and product id; an absent product adds
                    // nothing.
                    Optional<Product> product = AviOnApplication.getInstance().getProductsManager().find(vendorID, productID);
                    AviOnLogger.i(TAG, "product " + productID + " vendor " + vendorID);
                    if (product.isPresent()) {
                        for (Firmware firmware : product.get().getFirmwares()) {
                            AviOnLogger.i(TAG, "getFirmwaresPendingUpdate with id: " + firmware.getId());
                            // Firmwares with a null version or id 0 are left out, and the HashSet
                            // keeps firmwares that are equal under Firmware.equals only once.
                            if (firmware != null && firmware.getVersion() != null && firmware.getId() != 0) {
                                AviOnLogger.i(TAG, "checking id: " + firmware.getId());
                                AviOnLogger.i(TAG, "add id: " + firmware.getId());
                                firmwares.add(firmware);
                            }
                        }
                    }
                }
            }
        }
        AviOnLogger.i(TAG, "getFirmwaresPendingUpdate count: " + firmwares.size());
        return firmwares;
    }

    /**
     * Returns whether the image file exists at the expected path, and as a side effect may ask for
     * storage permission.
     */
    public static boolean isAvailableFirmware(Firmware firmware){
        File file = null;
        boolean doesExist = false;
        try {
            AviOnLogger.i(TAG, "Check available firmware on: " + getFirmwarePath(firmware));
            file = new File(getFirmwarePath(firmware));
            // Set before the permission step, so an exception there still returns the existence
            // result; an earlier exception returns false.
            doesExist = file.exists();
            // The Runnable runs at once on the calling thread and is not posted elsewhere. It
            // requests permission only when permission is missing and has not been requested
            // before.
            new Runnable() {
                @Override
                public void run() {
                    if(!PermissionsHelper.isWriteExternalStoragePermissionGranted(AviOnApplication.getInstance().getCurrentActivity())
                            && !UserManager.wasStoragePermissionRequested()) {
                        AviOnLogger.i(TAG, "Asking for permissions to download firmware");
                        AviOnApplication
                                .getInstance()
                                .getPermissionsHelper()
                                .checkStoragePermission(
                                        AviOnApplication.getInstance().getCurrentActivity(), false, true, true);
                    }
                }
            }.run();
        }
        catch (Exception e){
            AviOnLogger.e(TAG, "Error checking available firmware " + firmware.getId() + " micro " + firmware.getMicrocontrollerId() + " product: " + firmware.getProduct().getProductCode() + " vendor " + firmware.getProduct().getVendorCode());
            e.printStackTrace();
        }
        return doesExist;
    }
}
