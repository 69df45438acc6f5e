/*
 * Models an item with Wi-Fi settings (SSID and authentication method) and a hardware descriptor,
 * which starts offline when the item is built from a UUID. getChanges adds the descriptor's
 * changes, the SSID and the authentication method to the parent's change map. isConnected combines
 * the descriptor's online state with a non-empty SSID.
 */
package com.alvafen.domain;

import com.alvafen.app.changes.ChangesObservable;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;

import java.util.Map;
import java.util.UUID;

public class Rab extends Item implements HardwareDescriptorable {

    public enum AuthenticationMethod {
        UNDEFINED,
        OPEN,
        WEP,
        WPA,
        WPA2
    }

    protected UUID uuid;
    @Expose
    protected String ssid;
    @Expose
	protected HardwareDescriptor hardwareDescriptor = new HardwareDescriptor();
    @Expose
	protected AuthenticationMethod authenticationMethod;

    public Rab(int avionIdentifier) {
        super(avionIdentifier);
		this.pictureID = null;
    }

    public Rab(UUID uuid, int vendorCode, int productCode, String name, Product product) {
        // The cast keeps the low 32 bits of the UUID's least significant half as the identifier,
        // so 0x0000000100000005 gives 5, and different UUIDs can share an identifier.
        this((int) uuid.getLeastSignificantBits());
        this.uuid = uuid;
        this.createHardwareDescriptor(vendorCode, productCode, name);
		this.getHardwareDescriptor().setRemoteStatus(RemoteStatus.OFFLINE);
    }

    @Override
    public HardwareDescriptor getHardwareDescriptor() {
        return this.hardwareDescriptor;
    }

    @Override
    public void createHardwareDescriptor(int vendorCode, int productCode, String model) {
        createHardwareDescriptor(vendorCode, productCode, model, null, null);
    }

    @Override
    public void createHardwareDescriptor(int vendorCode, int productCode, String model, String[] productFeatures,
            MeshStatus deviceStatusOnMesh) {
        this.hardwareDescriptor = new HardwareDescriptor(vendorCode, productCode, model, productFeatures,
                deviceStatusOnMesh);
    }

    @Override
    public UUID getUuid() {
        return this.uuid;
    }

    @Override
    public Tag getTypeTag() {
        return Tag.RAB;
    }

    public String getSsid() {
        return this.ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public AuthenticationMethod getAuthenticationMethod() {
        return this.authenticationMethod;
    }

    public void setAuthenticationMethod(AuthenticationMethod authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    @Override
    protected String makeDefaultName() {
    	return "Rab #"+this.getAviId();
    }

	/**
	 * Descriptor changes are merged whenever a previous object is given. The SSID is added only
	 * when set and different from the previous one. The authentication method is sent as its enum
	 * ordinal whenever set, so the numbers run from UNDEFINED 0 to WPA2 4 and reordering the enum
	 * changes what is sent.
	 */
	@Override
	public Map<String, Object> getChanges(ChangesObservable updatedObject) {
		Map<String, Object> changes = super.getChanges(updatedObject);

        if(updatedObject != null) {
            Rab rab = (Rab) updatedObject;

            HardwareDescriptor hardwareDescriptor = this.getHardwareDescriptor();
            changes.putAll(hardwareDescriptor.getChanges());

            if (this.getSsid() != null && !this.getSsid().equals(rab.getSsid())) {
                changes.put("ssid", this.getSsid());
            }

            if (this.getAuthenticationMethod() != null) {
                changes.put("auth_method", this.getAuthenticationMethod().ordinal());
            }

        }

		return changes;
	}

	public boolean isConfigured() {
        return !Strings.isNullOrEmpty(this.getSsid());
    }

    /**
     * Needs both a non-empty SSID and an online descriptor.
     */
    public boolean isConnected() {
        return this.getHardwareDescriptor().isOnline() && this.isConfigured();
    }

    @Override
    public boolean isHardwareDescriptorable() {
        return true;
    }

	@Override
	public boolean canUseAsBridge() {
		return false;
	}

}
