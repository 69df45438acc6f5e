package com.calterex.csrmesh2;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.calterex.internal.mesh_le.MeshLe;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * MeshService provides the communication with the mesh for the selected
 * {@link Bearer}.
 */
public class MeshService extends Service {

	/**
	 * Bearer is a type of communication channel.
	 */
	public enum Bearer {
		NONE,
		BLUETOOTH,
		CLOUD
	}

	public enum ServerComponent {
		CNC,
		CONFIG
	}
	/**
	 * Set on every bind and read by the static senders through getInstance; null until the first
	 * bind, so sending before that throws NullPointerException.
	 */
	private static MeshService instance;
	/**
	 * The same binder is returned for every bind, so all clients reach this one service.
	 */
	private final IBinder binder = new LocalBinder();
	private MeshLe meshLe;
	/**
	 * Held weakly so the service does not keep a client's handler alive; once it is collected,
	 * get() returns null.
	 */
	private WeakReference<Handler> handlerRef;

	// Currently selected communications bearer.
	private Bearer bearer = Bearer.BLUETOOTH;

	// Web API parameters.
	private ServerComponent component;
	private String host;
	private String port;
	private String basePath;
	private String uriScheme;
	private String tenantId;
	/**
	 * Has a default so checkRestParams does not report it as missing.
	 */
	private String applicationCode = "com.calterex.csrmeshdemo2";
	private String siteId;
	private String meshId;

	// Network service discovery state.
	private NsdManager nsdManager = null;
	private NsdManager.ResolveListener resolveListener;
	private NsdManager.DiscoveryListener discoveryListener;
	private boolean discovering;
	/**
	 * Bound to the looper of the thread that constructs the service; anything posted here runs on
	 * that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Lets a discovery stop be posted to the handler, for example with a delay.
	 */
	private Runnable stopDiscoveryTask = new Runnable() {
		@Override
		public void run() {
			stopDiscovery();
		}
	};

	/**
	 * Binder that gives clients access to this service.
	 */
	public class LocalBinder extends Binder {
		public MeshService getService() {
			return MeshService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Create the BLE mesh instance on first bind.
		if (null == meshLe) {
			// Created only once and reused by later binds; methods that use meshLe throw
			// NullPointerException if called before a bind.
			meshLe = new MeshLe(this);
		}
		// Lets CommandSender and DataSender reach this service without a binder.
		instance = this;
		// Runs on every bind and replaces the NSD manager and both listeners.
		initNsd();
		return binder;
	}

	/**
	 * Connects to the given Bluetooth device.
	 * @param bluetoothDevice the device to connect to.
	 * @throws IllegalStateException if the bearer is not BLUETOOTH.
	 */
	public void connect(BluetoothDevice bluetoothDevice) {
		switch (bearer) {
		case CLOUD:
		case NONE:
			throw new IllegalStateException("Only valid for BLUETOOTH bearer");
		case BLUETOOTH:
			meshLe.connect(bluetoothDevice);
			break;
		}
	}

	/**
	 * Stops the Bluetooth mesh connection.
	 */
	public void stop() {
		switch (bearer) {
		case CLOUD:
		case NONE:
		case BLUETOOTH:
			// Stops the Bluetooth layer whatever bearer is selected.
			meshLe.stop();
			break;
		}
	}

	/**
	 * Passes two configuration flags to the Bluetooth mesh layer.
	 * @throws IllegalStateException if the bearer is not BLUETOOTH.
	 */
	public void configure(boolean restoreDualRole, boolean restoreFactory) {
		switch (bearer) {
		case CLOUD:
		case NONE:
			throw new IllegalStateException("Only valid for BLUETOOTH bearer");
		case BLUETOOTH:
			meshLe.configure(restoreDualRole, restoreFactory);
			break;
		}
	}

	/**
	 * Set the Handler object to receive status updates.
	 *
	 * @param handler the Handler object to receive status updates.
	 */
	public void setHandler(Handler handler) {
		// The Bluetooth layer gets the handler itself; the weak copy serves getHandler and the NSD
		// resolve messages.
		meshLe.setHandler(handler);
		handlerRef = new WeakReference<>(handler);
	}

	/**
	 * Set the callback object to receive a callback each time a new device
	 * is discovered.
	 *
	 * @param cb the LeScanCallback object to receive new device
	 *           notifications.
	 * @throws IllegalStateException if the bearer is not BLUETOOTH.
	 */
	public void setScanCallback(LeScanCallback cb) {
		switch (bearer) {
		case CLOUD:
		case NONE:
			throw new IllegalStateException("Only valid for BLUETOOTH bearer");
		case BLUETOOTH:
			meshLe.setScanCallback(cb);
			break;
		}
	}

	/**
	 * Passes an advert seen while scanning to the Bluetooth mesh layer.
	 *
	 * @param bluetoothDevice The advertising device.
	 * @param data The advert (scan record).
	 * @param dataLength The signal strength (RSSI) of the advert.
	 * @return The result reported by the Bluetooth mesh layer: true when the advert carried a mesh packet.
	 */
	public boolean sendData(BluetoothDevice bluetoothDevice, byte[] data, int dataLength) {
		switch (bearer) {
		case NONE:
		case CLOUD:
		case BLUETOOTH:
			// Every bearer value goes to the Bluetooth layer; the default branch is reached only
			// by a value not listed.
			return meshLe.sendData(bluetoothDevice,
					data, dataLength);
		default:
			return false;
		}
	}

	/**
	 * Specifies whether to enable/disable the mesh interface.
	 *
	 * @param enabled Whether to enable the mesh interface or not.
	 * @throws IllegalStateException if the bearer is not BLUETOOTH.
	 */
	public void setEnabled(boolean enabled) {
		switch (bearer) {
		case CLOUD:
		case NONE:
			throw new IllegalStateException("Only valid for BLUETOOTH bearer");
		case BLUETOOTH:
			meshLe.setEnabled(enabled);
			break;
		}
	}

	/**
	 * Specifies whether to pause/resume the mesh interface.
	 *
	 * @param paused Whether to pause the mesh interface or not.
	 */
	public void setPaused(boolean paused) {
		switch (bearer) {
		case NONE:
		case CLOUD:
		case BLUETOOTH:
			// Every bearer value goes to the Bluetooth layer.
			meshLe.setPaused(paused);
			break;
		}
	}

	/**
	 * Specifies whether unassociated devices found in adverts are reported.
	 *
	 * @param enabled Whether to report discovered devices or not.
	 */
	public void setDeviceDiscoveryEnabled(boolean enabled) {
		meshLe.setDeviceDiscoveryEnabled(enabled);
	}

	/**
	 * Sends an association request to the specified device.
	 *
	 * @param meshRequestOp The device's UUID hash, from {@link #uuidToInt}.
	 * @param meshRequestUUID The authorisation code, 0 for none.
	 * @param force Whether the device must check the authorisation code.
	 * @param index The device id given to the device.
	 */
	public int sendRequest(int meshRequestOp,
                           long meshRequestUUID, boolean force, int index) {
		switch (bearer) {
		case NONE:
		case CLOUD:
		case BLUETOOTH:
			return meshLe.sendRequest(meshRequestOp,
					meshRequestUUID, force, index);
		}
		return 0;
	}

    /**
     * Sets the network key and derives the mesh id from it.
     * @param networkKey the network key
     */
    public void setNetworkKey(String networkKey) {
        meshLe.setNetworkKey(networkKey);
		// Must follow setNetworkKey on meshLe, because computeNetworkUuid reads the key back from
		// KeyStorage under "NETKEY". A null result leaves meshId null, which checkRestParams
		// reports.
		meshId = NetworkUuid.computeNetworkUuid();
    }

	/**
	 * Sets user-specific timeout in milliseconds.
	 * @param timeout timeout used for mesh communications
	 * @throws IllegalStateException if the bearer is not BLUETOOTH.
	 */
	public void setTimeout(long timeout) {
		switch (bearer) {
		case NONE:
		case CLOUD:
			throw new IllegalStateException("Only valid for BLUETOOTH bearer");
		case BLUETOOTH:
			meshLe.setTimeout(timeout);
			break;
		}
	}

	/**
	 * Creates an integer that can be used as deviceId from UUID.
	 *
	 * @param uuid UUID of the device.
	 * @return integer that can be used as deviceId from UUID.
	 */
	public static int uuidToInt(UUID uuid) {
		return MeshLe.uuidToInt(uuid);
	}

    /** {@hide} */
    public void useBluetooth() {
        // The only place the bearer is assigned; its initial value is also BLUETOOTH.
        bearer = Bearer.BLUETOOTH;
    }

	/**
	 * Returns the current bearer which is used for communication with mesh devices.
	 *
	 * @return current bearer which is used for communication with mesh devices.
	 */
	public Bearer getBearer() {
		return bearer;
	}

	/**
	 * Gets the tenant identification number used by the web API.
	 *
	 * @return The tenant identification number.
	 */
	public String getTenantId() {
		return this.tenantId;
	}

	public String getSiteId() {
		return this.siteId;
	}

	public String getMeshId() {
		return this.meshId;
	}

	/**
	 * Gets the application code for the web REST API.
	 *
	 * @return The application code for the web REST API.
	 */
	public String getApplicationCode() {
		return this.applicationCode;
	}

	/**
	 * Gets the {@link Handler} object used to send status updates.
	 */
	Handler getHandler() {
		// setHandler must have been called first or this throws NullPointerException; returns null
		// once the handler is collected.
		return this.handlerRef.get();
	}

	static MeshService getInstance() {
		return instance;
	}

	/**
	 * Checks that all REST parameters are set.
	 * Throws IllegalArgumentException if any of them is missing.
	 */
	void checkRestParams() {
		// Collects every missing name before throwing, e.g. null host and port give
		// "|host||port|".
		String missingParams = "";

		if (this.component == null) {
			missingParams += "|ServerComponent|";

		}

		if (this.host == null) {
			missingParams += "|host|";
		}

		if (this.port == null) {
			missingParams += "|port|";
		}

		if (this.basePath == null) {
			missingParams += "|base path|";
		}

		if (this.uriScheme == null) {
			missingParams += "|uri scheme|";
		}

		if (this.tenantId == null) {
			missingParams += "|tenant id|";
		}

		if (this.siteId == null) {
			missingParams += "|site id|";
		}

		if (this.meshId == null) {
			missingParams += "|mesh id (generated from network key)|";
		}

		if (this.applicationCode == null) {
			missingParams += "|application code|";
		}

		if (missingParams.length() > 0) {
			throw new IllegalArgumentException("REST parameters (" + missingParams + ") not set correctly. "
					+ "Have you called to setRestParams method? ");
		}
	}

	/**
	 * Stops service discovery.
	 */
	public void stopDiscovery() {
		if (discovering) {
			// Cleared before stopping so a second call does nothing; NsdManager throws
			// IllegalArgumentException when stopping a listener that is not registered.
			discovering = false;
			nsdManager.stopServiceDiscovery(discoveryListener);
		}
	}

	public void initNsd() {
		Log.d("MeshService","Restarting NSD Manager");
		// Uses the application context so the NSD manager is not tied to a client's context.
		nsdManager = (NsdManager) MeshService.this.getApplicationContext().getSystemService(Context.NSD_SERVICE);
		resolveListener = new NsdManager.ResolveListener() {
			@Override
			public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
				// Called when the resolve fails   Use the error code to debug.
				Log.e("MeshService", "Resolve failed " + errorCode);
				Log.e("MeshService", "service = "+ serviceInfo);
			}

			@Override
			public void onServiceResolved(NsdServiceInfo serviceInfo) {
				Log.d("MeshService", "Resolve Succeeded. " + serviceInfo);
				// Message code 510 carries the resolved gateway. A null handler leaves the message
				// without a target, and sendToTarget then throws.
				Message message = Message.obtain(handlerRef.get(), 510);
				Bundle b = new Bundle();
				b.putString("GWNAME", serviceInfo.getServiceName());
				b.putString("GWHOST", serviceInfo.getHost().toString());
				b.putString("GWPORT", String.valueOf(serviceInfo.getPort()));
				message.setData(b);
				message.sendToTarget();
			}
		};

		discoveryListener = new NsdManager.DiscoveryListener() {
			@Override
			public void onDiscoveryStarted(String serviceType) {
				// Called as soon as service discovery begins.
				Log.d("MeshService", "Service discovery started");
			}

			@Override
			public void onServiceFound(NsdServiceInfo serviceInfo) {
				// Resolve the found service.
				Log.d("MeshService", "Service found: " + serviceInfo);
				// Every found service is resolved with this one shared listener.
				nsdManager.resolveService(serviceInfo, resolveListener);
			}
			@Override
			public void onServiceLost(NsdServiceInfo serviceInfo) {
				//Called when the service got lost
				Log.e("MeshService", "Service lost: "+serviceInfo);
			}
			@Override
			public void onDiscoveryStopped(String serviceType) {
				//Called when discovery is stopped
				Log.d("MeshService", "Discovery stopped: " + serviceType);
			}

			@Override
			public void onStartDiscoveryFailed(String serviceType, int errorCode) {
				Log.e("MeshService", "Discovery failed: Error code: " + errorCode);
				// Passes this listener itself, so the stop applies to the same registration.
				nsdManager.stopServiceDiscovery(this);
			}

			@Override
			public void onStopDiscoveryFailed(String serviceType, int errorCode) {
				Log.e("MeshService", "Discovery failed: Error code: " + errorCode);
				nsdManager.stopServiceDiscovery(this);
			}

		};

	}
}
