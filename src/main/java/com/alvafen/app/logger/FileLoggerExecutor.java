/*
 * Single instance that appends formatted log lines to a text file and uploads that file to a REST
 * service. The file sits in a directory on external storage when that is writable, or in
 * app-internal storage otherwise. log and uploadData share the serial "log-event", so appends
 * never run at the same time as the read, upload and delete in uploadData. hasAnyLog lives only in
 * memory and starts false. Until something is appended in the current process, uploadData skips
 * even a file left over from before.
 */
package com.alvafen.app.logger;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.alvafen.app.PermissionsManager;
import com.alvafen.net.RemoteExecutor;
import com.alvafen.rest.RadarAPI;
import com.alvafen.util.DateUtils;
import com.alvafen.util.StringUtils;
import com.google.common.collect.Lists;
import com.sromku.simple.storage.SimpleStorage;
import com.sromku.simple.storage.Storage;
import com.sromku.simple.storage.helpers.OrderType;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@EBean(scope = EBean.Scope.Singleton)
public class FileLoggerExecutor extends RemoteExecutor {
    private static String LOG_DIR = "Avi-on";
    private static String LOG_FILE_NAME = "Avi-on-LOG";
    private static String LOG_FILE_TYPE = ".txt";
    private static String TAG = FileLoggerExecutor.class.getSimpleName();
    private static String LOG_FILE = LOG_FILE_NAME + LOG_FILE_TYPE;

    @RootContext
    protected Context context;

    @Bean
    protected PermissionsManager permissionsManager;

    @RestService
    protected RadarAPI radarRestClient;

    private Storage storage;

    /**
     * Set by each append and cleared after a successful upload; uploadData sends nothing while it
     * is false.
     */
    private boolean hasAnyLog = false;

    /**
     * Context must already be set, since the internal-storage fallback needs it.
     */
    @AfterInject
    protected void initStorage() {
        storage = null;
        if (SimpleStorage.isExternalStorageWritable()){
            storage = SimpleStorage.getExternalStorage();
        } else {
            storage = SimpleStorage.getInternalStorage(context);
        }
        setupStorage();
    }

    /**
     * Creates the directory and the empty log file only when missing, so repeated calls are
     * harmless.
     */
    protected void setupStorage(){
        if (!storage.isDirectoryExists(LOG_DIR)){
            storage.createDirectory(LOG_DIR);
        }
        if (!storage.isFileExist(LOG_DIR, LOG_FILE)){
            storage.createFile(LOG_DIR, LOG_FILE, "");
        }
    }

    /**
     * Deletes the log file and creates it again empty, which discards everything logged so far.
     */
    protected void refreshStorage(){
        storage.getFiles(LOG_DIR, OrderType.NAME);
        storage.deleteFile(LOG_DIR, LOG_FILE);
        setupStorage();
    }

    @Background(serial = "log-event")
    public void uploadData(){
        // Returns before the try, so the finally unlock does not run for a call that found the
        // executor locked.
        if (isLocked()) return;
        try {
            if (hasAnyLog){
                // Uses android Log directly here and below, not LogType.SERVER, which would queue
                // another line into this same file.
                Log.d(TAG, "Uploading log data to server");
                lock();
                String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // The whole file becomes one LogData, sent as a one-item list with the device's
                // ANDROID_ID.
                LogData data = new LogData(storage.readTextFile(LOG_DIR, LOG_FILE));
                radarRestClient.sendLog(deviceId, Lists.newArrayList(new LogData[]{data}));
                // Cleared and truncated only if sendLog did not throw; on any other failure the
                // file is kept for the next attempt.
                hasAnyLog = false;
                refreshStorage();
                Log.d(TAG, "Success upload log data to server");
            } else {
                Log.d(TAG, "No need to upload log data to server");
            }
        } catch (Exception e) {
            if(e instanceof HttpClientErrorException){
                HttpStatus status = ((HttpClientErrorException) e).getStatusCode();
                // An HTTP 413 answer means this content can never be sent, so the file is cleared
                // instead of being retried.
                if (HttpStatus.REQUEST_ENTITY_TOO_LARGE.equals(status)){
                    Log.d(TAG, "Payload too large, deleting content");
                    refreshStorage();
                }
            }
            if (!StringUtils.isNullOrEmpty(e.getMessage())){
                Log.d(TAG, "ERROR uploading log data to server");
                Log.e(TAG, e.getMessage());
            }
        } finally {
            // Runs on success and on every failure.
            unlockIfNeeded();
        }
    }

    @Background(serial = "log-event")
    public void log(int priority, String logId, String message){
        try {
            // When remote logging is not available, the message is dropped.
            if (permissionsManager.isRemoteLoggingAvailable()){
                storage.appendFile(LOG_DIR, LOG_FILE,
                        "# " + DateUtils.get().now().toString() + " " + logPriorityToString(priority) + "/" + logId + ": " + message);
                hasAnyLog = true;
            }
        }catch (NullPointerException ne){
            Log.d(logId, "Storage not yet initialized");
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected RestTemplate getRestTemplate() {
        // RemoteExecutor gets the same RestTemplate that the REST client uses.
        return radarRestClient.getRestTemplate();
    }

    /**
     * Maps an android Log priority to its one-letter form; Log.WARN gives "W", and any value not
     * listed gives "?".
     */
    private static String logPriorityToString(int priority){
        switch(priority){
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.ASSERT:
                return "A";
            default:
                return "?";
        }
    }
}
