/*
 * Answers whether the signed-in user may take a given action right now, combining the user's
 * credential capabilities with the live connection state held by the injected session. Most action
 * checks go through checkCapabilities. It picks a local-mesh capability when the Bluetooth mesh is
 * active and a remote capability otherwise, and the remote case also needs the current location's
 * hasRabOnline flag. The per-item methods read the item's type tag to route to the group, scene,
 * controller or device check. The upgrade and logging checks also require the
 * write-external-storage runtime permission, looked up through the root context.
 */
package com.alvafen.app;

import android.content.Context;

import com.alvafen.domain.Capability;
import com.alvafen.domain.Credentials;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.util.PermissionsHelper;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Permissions manager
 */
@EBean(scope = EBean.Scope.Singleton)
public class PermissionsManager {

    /**
     * Read only by the write-external-storage permission checks.
     */
    @RootContext
    protected Context context;

    /**
     * Source of the authentication state, current user, current location and Bluetooth LE service
     * consulted on every call.
     */
    @Bean
    protected AviOnSession session;


    /**
     * Precondition: the session has a user; checkCapability reaches this only after
     * isAuthenticated has returned true, through && short-circuiting.
     */
    private Credentials getCredentials() {
        return session.getUser().getCredentials();
    }

    /**
     * An unauthenticated session yields false without consulting credentials.
     */
    private boolean checkCapability(Capability capability) {
        return session.isAuthenticated() && getCredentials().hasCapability(capability);
    }

    /**
     * Because && binds tighter than ||, this is location && BLE service && ((mesh active && mesh
     * capability) || (mesh inactive && remote capability && location has RAB online)). Example:
     * with the mesh inactive, a user holding the remote capability gets false when hasRabOnline is
     * false, even if the mesh capability is also held. Location and BLE availability are tested
     * first, so the later calls on them run only when both are available.
     */
    private boolean checkCapabilities(Capability meshCapability, Capability remoteCapability) {
        return session.isCurrentLocationAvailable() &&
               session.isBLEServiceAvailable() &&
               (session.getBluetoothLeService().isMeshActive() && checkCapability(meshCapability) ||
               !session.getBluetoothLeService().isMeshActive() && checkCapability(remoteCapability) &&
               session.getCurrentLocation().hasRabOnline());
    }

    public boolean isGroupCreateAvailable() {
        return checkCapabilities(Capability.GroupCreate, Capability.GroupCreateRemote);
    }

    public boolean isGroupEditingAvailable() {
        return checkCapabilities(Capability.GroupEditing, Capability.GroupEditingRemote);
    }

    public boolean isGroupSchedulingAvailable() {
        return checkCapabilities(Capability.GroupScheduling, Capability.GroupSchedulingRemote);
    }

    public boolean isGroupCountdownAvailable() {
        return checkCapabilities(Capability.GroupCountdown, Capability.GroupCountdownRemote);
    }

    public boolean isGroupControlAvailable() {
        return checkCapabilities(Capability.GroupControl, Capability.GroupControlRemote);
    }

    /**
     * True if any of create, edit or control is permitted; scheduling or countdown alone does not
     * grant access.
     */
    public boolean hasGroupAccess() {
        return isGroupCreateAvailable() || isGroupEditingAvailable() || isGroupControlAvailable();
    }

    public boolean isDeviceCreateAvailable() {
        return checkCapabilities(Capability.DeviceCreate, Capability.DeviceCreateRemote);
    }

    public boolean isDeviceEditingAvailable() {
        return checkCapabilities(Capability.DeviceEditing, Capability.DeviceEditingRemote);
    }

    public boolean isDeviceSchedulingAvailable() {
        return checkCapabilities(Capability.DeviceScheduling, Capability.DeviceSchedulingRemote);
    }

    public boolean isDeviceCountdownAvailable() {
        return checkCapabilities(Capability.DeviceCountdown, Capability.DeviceCountdownRemote);
    }

    /**
     * Needs the storage permission on top of the capability pair, so a user holding the capability
     * without the granted permission gets false.
     */
    public boolean isDeviceUpgradingAvailable() {
        return checkCapabilities(Capability.DeviceUpgrading, Capability.DeviceUpgradingRemote) &&
                PermissionsHelper.isWriteExternalStoragePermissionGranted(context);
    }

    /**
     * Unlike isDeviceUpgradingAvailable, this skips the location, BLE and mesh checks and tests
     * only the plain upgrade capability (controller or device, by item), plus storage permission.
     */
    public boolean isDeviceUpgradingAvailableForDFU(Item item) {
        return isUpgradeAvailableForDFU(item) &&
                PermissionsHelper.isWriteExternalStoragePermissionGranted(context);
    }

    public boolean isDeviceControlAvailable() {
        return checkCapabilities(Capability.DeviceControl, Capability.DeviceControlRemote);
    }

    public boolean isControllerCreateAvailable() {
        return checkCapabilities(Capability.ControllerCreate, Capability.ControllerCreateRemote);
    }

    public boolean isControllerEditingAvailable() {
        return checkCapabilities(Capability.ControllerEditing, Capability.ControllerEditingRemote);
    }

    public boolean isControllerUpgradingAvailable() {
        return checkCapabilities(Capability.ControllerUpgrading, Capability.ControllerUpgradingRemote) &&
                PermissionsHelper.isWriteExternalStoragePermissionGranted(context);
    }

    public boolean isScenesCreateAvailable() {
        return checkCapabilities(Capability.SceneCreate, Capability.SceneCreateRemote);
    }

    public boolean isScenesEditingAvailable() {
        return checkCapabilities(Capability.SceneEditing, Capability.SceneEditingRemote);
    }

    public boolean isScenesSchedulingAvailable() {
        return checkCapabilities(Capability.SceneScheduling, Capability.SceneSchedulingRemote);
    }

    public boolean isScenesCountdownAvailable() {
        return checkCapabilities(Capability.SceneCountdown, Capability.SceneCountdownRemote);
    }

    public boolean isScenesControlAvailable() {
        return checkCapabilities(Capability.SceneControl, Capability.SceneControlRemote);
    }
    public boolean isScenesTransitionAvailable() {
        return checkCapabilities(Capability.SceneTransition, Capability.SceneTransitionRemote);
    }

    public boolean hasScenesAccess() {
        return isScenesCreateAvailable() || isScenesEditingAvailable() || isScenesControlAvailable();
    }

    /**
     * Editing a RAB reuses the device editing pair; no separate capability exists for it here.
     */
    public boolean isRabEditingAvailable() {
        return isDeviceEditingAvailable();
    }

    public boolean isScheduleRepairAvailable() {
        return checkCapabilities(Capability.ScheduleRepair, Capability.ScheduleRepairRemote);
    }

    /**
     * Single-capability checks like this ignore location, BLE and mesh state and need only an
     * authenticated session holding the capability.
     */
    public boolean isRemoteLoggingAvailable() {
        return checkCapability(Capability.Logging) &&
                PermissionsHelper.isWriteExternalStoragePermissionGranted(context);
    }

    public boolean isBridgeSettingsAvailable(){
        return checkCapability(Capability.BridgeSettings);
    }

    public boolean isLocationStatusAutoreadAvailable(){
        return checkCapability(Capability.LocationStatusAutoread);
    }

    public boolean isLocationStatusReadAvailable(){
        return checkCapability(Capability.LocationStatusRead);
    }

    public boolean isFavoritesAvailable() {
        return checkCapability(Capability.Favorites);
    }

    /**
     * Only the mesh branch names a capability; with the mesh inactive, the result depends on how
     * the credentials treat a null capability.
     */
    public boolean isDiagnoseAvailable() {
        return checkCapabilities(Capability.Diagnose, null);
    }

    public boolean isRateAppAvailable() {
        return checkCapability(Capability.RateApp);
    }

    /**
     * A null item is not a group, so in the routing methods below a null item falls through to the
     * device branch.
     */
    private boolean isGroup(Item item) {
        return item != null && Item.Tag.GROUP.equals(item.getTypeTag());
    }

    private boolean isController(Item item) {
        return item != null && Item.Tag.CONTROLLER.equals(item.getTypeTag());
    }

    /**
     * Group is tested before scene; anything not tagged GROUP or SCENE, including null and
     * controllers, uses the device control pair.
     */
    public boolean isControlAvailable(OperableItem item) {
        if (isGroup(item)) {
            return isGroupControlAvailable();
        } else {
            if (isScene(item)) {
                return isScenesControlAvailable();
            } else {
                return isDeviceControlAvailable();
            }
        }
    }

    private boolean isScene(Item item) {
        return item != null && Item.Tag.SCENE.equals(item.getTypeTag());
    }

    /**
     * Same routing as isControlAvailable with a controller branch added, so controllers use the
     * controller editing pair instead of the device one.
     */
    public boolean isEditingAvailable(Item item) {
        if (isGroup(item)) {
            return isGroupEditingAvailable();
        } else {
            if (isController(item)) {
                return isControllerEditingAvailable();
            } else {
                if (isScene(item)) {
                    return isScenesEditingAvailable();
                } else {
                    return isDeviceEditingAvailable();
                }
            }
        }
    }

    /**
     * Controllers have no scheduling pair here and fall through to the device scheduling pair.
     */
    public boolean isScheduleAvailable(OperableItem item) {
        if (isGroup(item)) {
            return isGroupSchedulingAvailable();
        } else {
            if (isScene(item)) {
                return isScenesSchedulingAvailable();
            } else {
                return isDeviceSchedulingAvailable();
            }
        }
    }

    public boolean isCountdownAvailable(OperableItem item) {
        if (isGroup(item)) {
            return isGroupCountdownAvailable();
        } else {
            if (isScene(item)) {
                return isScenesCountdownAvailable();
            } else {
                return isDeviceCountdownAvailable();
            }
        }
    }

    /**
     * Both branches require the storage permission along with their capability pair.
     */
    public boolean isUpgradeAvailable(Item item) {
        if (isController(item)) {
            return isControllerUpgradingAvailable();
        } else {
            return isDeviceUpgradingAvailable();
        }
    }

    /**
     * Example: a controller item checks ControllerUpgrading, while a null item or any other tag
     * checks DeviceUpgrading.
     */
    public boolean isUpgradeAvailableForDFU(Item item) {
        return checkCapability(isController(item)
                ? Capability.ControllerUpgrading : Capability.DeviceUpgrading);
    }

    /**
     * The HardwareDescriptorable bound restricts the argument type, but only the type tag is read
     * here.
     */
    public <T extends Item & HardwareDescriptorable> boolean isClaimingAvailable(T item) {
        if (isController(item)) {
            return isControllerCreateAvailable();
        } else {
            return isDeviceCreateAvailable();
        }
    }

    /**
     * Each limit check reports whether the credentials carry that tier capability; the 10 and 20
     * tiers are queried independently and neither is derived from the other.
     */
    public boolean isGroupLimit20() {
        return checkCapability(Capability.GroupLimit20);
    }

    public boolean isGroupLimit10() {
        return checkCapability(Capability.GroupLimit10);
    }

    public boolean isSceneLimit20() {
        return checkCapability(Capability.SceneLimit20);
    }

    public boolean isSceneLimit10() { return checkCapability(Capability.SceneLimit10); }

    public boolean isScheduleLimit20() {
        return checkCapability(Capability.ScheduleLimit20);
    }

    public boolean isScheduleLimit10() { return checkCapability(Capability.ScheduleLimit10); }

    /**
     * Gated on the location schedules automigration capability alone.
     */
    public boolean isScheduleMigrationAvailable() { return checkCapability(Capability.LocationSchedulesAutomigration); }
}
