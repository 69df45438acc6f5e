package com.calterex.csrmesh2;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.ResetDeviceApi;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.ResultCallback;
import com.calterex.internal.mesh_le.BleCommandSender;

/**
 * {@link CommandSender} sends commands to mesh devices over the currently
 * selected bearer.
 */
public class CommandSender {

	public static int commandFlag = 1;

	private static final ResetDeviceApi apiClient = new ResetDeviceApi();

	/**
	 * Sends a command over the current bearer.
	 *
	 * @param opCode
	 *            The command to send, specified as an OpCode value.
	 * @throws CloudApiException if the cloud API call fails.
	 * @throws IllegalStateException if no bearer is selected.
	 */
	public static void sendCommand(int opCode) {

		// Requires the service to have been bound; getInstance returns null before that.
		switch (MeshService.getInstance().getBearer()) {
		case BLUETOOTH:
			BleCommandSender.sendCommand(opCode);
			break;
		case CLOUD:
			// Runs before any request, so a missing parameter raises IllegalArgumentException and
			// nothing is sent.
			MeshService.getInstance().checkRestParams();

			try {

				// checkRestParams has already rejected null ids, so String.valueOf never yields
				// "null" here. The op code is sent as decimal text, e.g. 7 becomes "7".
				apiClient.resetDevice(String.valueOf(MeshService.getInstance().getTenantId()),
						String.valueOf(MeshService.getInstance().getSiteId()),
						String.valueOf(MeshService.getInstance().getMeshId()),
						String.format("%d", opCode),
						MeshService.getInstance().getApplicationCode(), 1,
						new ResultCallback() {
							@Override
							public void onResult(int opCode, int opResult, ErrorResponse error) {
							}
						});

			} catch (ApiException apex) {
				// Unchecked, so callers need not declare it.
				throw new CloudApiException(apex.getMessage());
			}
			break;
		default:
			throw new IllegalStateException("No bearer selected.");
		}
	}

	public enum Characteristic {
		UUID_LOW,
		UUID_HIGH,
		MODEL_LOW,
		MODEL_HIGH,
		VID_PID_VERSION,
		APPEARANCE,
		LAST_ETAG
	}
}
