/*
 * Holds the signed-in user's session data and acts as a process-wide singleton: getInstance
 * restores it through UserManager, falls back to a new instance, and attaches a
 * PermissionsManager, which is not marked @Expose and so is absent after a restore. Credentials
 * decide authentication, and the access checks combine that with the permissions manager. Other
 * fields track sync time, database version, and the tour and network acknowledgement flags.
 */
package com.alvafen.domain;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.changes.UserChanges;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.event.CapabilitiesUpdatedEvent;
import com.alvafen.event.EventManager;
import com.alvafen.persistence.PersistenceUtils;
import com.alvafen.persistence.UserManager;
import com.alvafen.rest.CreateSessionResponse;
import com.alvafen.util.FabricCustomKeys;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;

public class User {

    @Expose
    private Credentials credentials;
    @Expose
    private UserChanges changes = new UserChanges();
    @Expose
    private long lastUpdate;
    @Expose
    private String email;
    @Expose
    private int databaseVersion;
    private PermissionsManager permissionsManager;
    @Expose
    private boolean networkStatusAck = true;

    private final String TAG = User.class.getName();
    /**
     * Set by getInstance or setCurrentUser; isAuthenticated reads it directly.
     */
    private static User SINGLETON;
    private boolean fullUiMode = false;
    private EventManager eventManager = new EventManager();

    @Expose
    private Boolean seenTour = false;

    public static User getInstance() {
        if (SINGLETON == null) {
            SINGLETON = new UserManager().restore();
        }

        if (SINGLETON == null) {
            SINGLETON = new User();
        }

        // Runs on every call, so a user set through setCurrentUser also gets a permissions manager
        // once this is called.
        if (SINGLETON.permissionsManager == null){
            SINGLETON.permissionsManager = PermissionsManager_.getInstance_(AviOnApplication.getInstance());
        }

        return SINGLETON;
    }

    /**
     * Checks the singleton, not any particular instance, and never triggers a restore, so it is
     * false before getInstance or setCurrentUser has set one.
     */
    public static boolean isAuthenticated() {
        return SINGLETON != null && SINGLETON.getCredentials() != null;
    }

    public static User getNewUser() {
        return new User();
    }

    public static void setCurrentUser(User user) {
        SINGLETON = user;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Zero means no update has been recorded yet.
     */
    public boolean needUpdate(){
        return getLastUpdate() == 0;
    }

    public void setLastUpdate(long lastUpdate) {
        // Only moves forward: with 100 stored, 50 is ignored, while 150 is stored and reported to
        // FabricCustomKeys.
        if (lastUpdate > this.lastUpdate) {
            this.lastUpdate = lastUpdate;
            FabricCustomKeys.setLastUpdate(lastUpdate);
        }
    }

    public Boolean hasSeenTour() {
        // The boxed field can be null; that counts as not seen.
        if (seenTour == null) {
            return false;
        } else {
            return seenTour;
        }
    }

    public void markTourSeen() {
        this.seenTour = true;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void updateCredentials(CreateSessionResponse.Credentials credentials) {
        // A non-empty token replaces the credentials and posts a capabilities event; otherwise
        // only the verification flags of the existing credentials are updated, which needs
        // credentials to be set already.
        if (!Strings.isNullOrEmpty(credentials.getAuthToken())) {
            this.credentials = new Credentials(credentials);
            this.eventManager.post(new CapabilitiesUpdatedEvent());

        } else {
            AviOnLogger.d(TAG, "updateCredentials with null token");
            // A verified address clears the pending verification with NO; an unverified one copies
            // the response's verification value.
            if (credentials.getEmailVerified()) {
                this.credentials.setEmailVerified(true);
                this.credentials.setEmailVerification(Credentials.Verification.NO);
            } else {
                this.credentials.setEmailVerified(false);
                this.credentials.setEmailVerification(credentials.getEmailVerification());
            }

            if (credentials.isPhoneVerified()) {
                this.credentials.setPhoneVerified(true);
                this.credentials.setPhoneVerification(Credentials.Verification.NO);
            } else {
                this.credentials.setPhoneVerified(false);
                this.credentials.setPhoneVerification(credentials.getPhoneVerification());
            }
        }
    }

    public UserChanges getChanges() {
        return changes;
    }

    public boolean needEmailVerification() {
        return credentials != null && credentials.needEmailVerification();
    }

    public boolean needPhoneVerification() {
        return credentials != null && credentials.needPhoneVerification();
    }

    public int getDatabaseVersion() {
        return databaseVersion;
    }

    public void setDatabaseVersion(int databaseVersion) {
        this.databaseVersion = databaseVersion;
    }

    public boolean isFullUiMode() {
        return fullUiMode;
    }

    public void setFullUiMode(boolean fullUiMode) {
        this.fullUiMode = fullUiMode;
    }

    /**
     * True when the stored version matches the one reported by PersistenceUtils.
     */
    public boolean hasDBUpdated() {
        return PersistenceUtils.getDBVersion() == this.getDatabaseVersion();
    }

    /**
     * These rely on getInstance having set permissionsManager; isAuthenticated checks the
     * singleton's credentials.
     */
    public boolean hasFavoritesAccess() {
        return isAuthenticated() && permissionsManager.isFavoritesAvailable();
    }

    public boolean hasScenesAccess() {
        return isAuthenticated() && permissionsManager.hasScenesAccess();
    }

    public boolean hasGroupsAccess() {
        return isAuthenticated() && permissionsManager.hasGroupAccess() ;
    }

    public boolean isNetworkStatusAck() {
        return networkStatusAck;
    }

    public void setNetworkStatusAck(boolean networkStatusAck) {
        this.networkStatusAck = networkStatusAck;
    }
}
