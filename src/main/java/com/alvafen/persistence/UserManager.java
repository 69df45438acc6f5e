/*
 * Persists the signed-in User through the Manager base and keeps small per-device flags and email
 * lists in shared preferences. saveCurrentUser throttles writes through one shared
 * ThrottledCommand. It posts saveRunner, which saves the current User and then sends a local
 * USER_SAVED broadcast. restore cancels any pending save before loading, and forgetCurrentUser
 * removes the stored user and clears the storage-permission flag. Each email list is stored as one
 * comma-joined string per key by saveEmailsList and read back by getUsersEmailList.
 */
package com.alvafen.persistence;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.common.ThrottledCommand;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.User;
import com.alvafen.util.SharedPreferencesUtils;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.StringTokenizer;

public class UserManager extends Manager<User> {

    private static String TAG = "UserManager";
    /**
     * Broadcast action sent after each throttled save; its value is TAG plus the suffix,
     * "UserManagerUSER_SAVED".
     */
    public static String USER_SAVED = TAG + "USER_SAVED";
    private static final String LAST_USER_EMAIL = "last_user_mail";
    private static final String MIGRATED_USERS_EMAILS = "migrated_user_mail_v3";
    private static final String STORAGE_PERMISSION_REQUEST = "storage_request";
    private static final String SEEN_TOUR_USERS_EMAILS = "seen_tour_users_emails";
    private static final String AVION_PRO_WAS_SHOWN = "avion_pro_shown";

    public UserManager() {
        super(User.class);
    }

    /**
     * Created lazily by the first saveCurrentUser or restore call and shared by every instance, so
     * restore can cancel a save posted elsewhere.
     */
    private static ThrottledCommand saveCommand;

    private static final int SAVE_THROTTLE_TIME = 100;

    /**
     * Does nothing unless the user is authenticated. Cancelling before posting restarts the
     * throttle on each call, so several calls close together leave a single pending saveRunner.
     */
    public static void saveCurrentUser() {
        if (User.isAuthenticated()) {
            if (saveCommand != null) {
                saveCommand.cancel();
            } else {
                saveCommand = ThrottledCommand.create(SAVE_THROTTLE_TIME);
            }
            saveCommand.post(saveRunner);
        }
    }

    public static void forgetCurrentUser() {
        new UserManager().remove();
        storagePermissionRequested(false);
        AviOnLogger.d(TAG, "User completely logged out");
    }

    /**
     * Cancels a pending throttled save so it does not run after this load; the returned User comes
     * from Manager.load.
     */
    public User restore() {
        if (saveCommand != null) {
            saveCommand.cancel();
        } else {
            saveCommand = ThrottledCommand.create(SAVE_THROTTLE_TIME);
        }
        return load();
    }

    public static void saveLastUserEmail(String email) {
        SharedPreferencesUtils.savePreference(LAST_USER_EMAIL, email);
    }

    public static String getLastUserEmail() {
        return SharedPreferencesUtils.loadPreference(LAST_USER_EMAIL, "");
    }

    private static void notifyUserSaved() {
        Intent i = new Intent(UserManager.USER_SAVED);
        LocalBroadcastManager.getInstance(AviOnApplication.getInstance())
                .sendBroadcast(i);
    }

    /**
     * Reads User.getInstance() when it runs, not when it was posted, so the latest state is
     * written; a null instance skips both the save and the broadcast.
     */
    private static Runnable saveRunner = new Runnable() {
        @Override
        public void run() {
            if (User.getInstance() != null) {
                new UserManager().save(User.getInstance());
                notifyUserSaved();
            }
        }
    };

    private static void saveMigratedUsersEmails(List<String> list) {
        saveEmailsList(MIGRATED_USERS_EMAILS, list);
    }

    public static void clearMigratedUsersEmails() {
        saveMigratedUsersEmails(Lists.<String>newArrayList());
    }

    private static List<String> getMigratedUsersEmails() {
        return getUsersEmailList(MIGRATED_USERS_EMAILS);
    }

    /**
     * Exact, case-sensitive match against the stored list; a null email returns false without
     * reading preferences.
     */
    public static boolean isMigratedUser(String email) {
        if (email != null) {
            for (String saved : getMigratedUsersEmails()) {
                if (email.equals(saved))
                    return true;
            }
        }
        return false;
    }

    public static void storagePermissionRequested(boolean requested) {
        SharedPreferencesUtils.savePreference(STORAGE_PERMISSION_REQUEST, requested);
    }

    public static boolean wasStoragePermissionRequested() {
        return SharedPreferencesUtils.loadPreference(STORAGE_PERMISSION_REQUEST, false);
    }

    public static void saveHasSeenTourUsersEmails(List<String> list) {
        saveEmailsList(SEEN_TOUR_USERS_EMAILS, list);
    }

    /**
     * Appends without checking for duplicates, so adding the same email twice stores it twice;
     * hasSeenTourUser returns true either way.
     */
    public static void addHasSeenTourUserEmail(String email) {
        List<String> list = getHasSeenTourUsersEmails();
        list.add(email);
        saveHasSeenTourUsersEmails(list);
    }

    public static List<String> getHasSeenTourUsersEmails() {
        return getUsersEmailList(SEEN_TOUR_USERS_EMAILS);
    }

    public static void saveHasAvionProShown(boolean shown) {
        SharedPreferencesUtils.savePreference(AVION_PRO_WAS_SHOWN, shown);
    }

    public static boolean wasAvionProShown() {
        return SharedPreferencesUtils.loadPreference(AVION_PRO_WAS_SHOWN, false);
    }

    public static boolean hasSeenTourUser(String email) {
        if (email != null) {
            for (String saved : getHasSeenTourUsersEmails()) {
                if (email.equals(saved))
                    return true;
            }
        }
        return false;
    }

    /**
     * Each email is followed by a comma, so ["a@x","b@y"] is stored as "a@x,b@y,"; an empty list
     * stores the empty string.
     */
    public static void saveEmailsList(String key, List<String> list) {
        StringBuffer buffer = new StringBuffer();
        for (String email : list) {
            buffer.append(email + ",");
        }
        SharedPreferencesUtils.savePreference(key, buffer.toString());
    }

    /**
     * StringTokenizer skips empty tokens, so the trailing comma and an empty stored value add no
     * blank entries: "a@x,b@y," yields [a@x, b@y]. An email containing a comma would come back as
     * two entries.
     */
    public static List<String> getUsersEmailList(String key) {
        List<String> list = Lists.newArrayList();
        String ser = SharedPreferencesUtils.loadPreference(key, "");
        StringTokenizer token = new StringTokenizer(ser, ",", false);
        while (token.hasMoreElements()) {
            list.add(token.nextElement().toString());
        }
        return list;
    }
}
