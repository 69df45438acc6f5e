package com.calterex.csrmesh2;

import android.os.Bundle;
import android.os.Message;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.model.DataReceivedCallback;
import com.calterex.internal.mesh.client.api.model.DataReceivedResponse;
import com.calterex.internal.mesh.client.api.model.DataSendRequest;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.ResultCallback;
import com.calterex.internal.mesh.client.api.DeviceDataApi;
import com.calterex.internal.mesh_le.BleDataSender;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link DataSender} sends data to mesh devices over the currently selected
 * bearer.
 */
public  class DataSender {

        public static int defaultDeviceId = BleDataSender.defaultDeviceId;

        private static final DeviceDataApi apiClient = new DeviceDataApi();

	/**
	 * Sends data to a device.
	 *
	 * @param deviceId Target device to send the data to.
	 * @param data The data to send.
	 * @param requestAcknowledgment Whether to request an acknowledgment.
	 *
	 * @return For BLUETOOTH the value returned by the Bluetooth mesh layer, for
	 *         CLOUD the value returned by the cloud API.
	 * @throws CloudApiException if the cloud API call fails.
	 * @throws IllegalStateException if no bearer is selected.
	 */

	public static int sendData(
			int deviceId, byte[] data, boolean requestAcknowledgment) {

		// Final copies let the data callback below capture them.
		final byte[] dataFinal = data;
		final int finalDeviceId = deviceId;

		switch (MeshService.getInstance().getBearer()) {
		case BLUETOOTH:
			return BleDataSender.sendData(deviceId, data,
					requestAcknowledgment);
		case CLOUD:
			MeshService.getInstance().checkRestParams();
			// The device id goes as decimal text, e.g. 32769 becomes "32769".
			final String requestIdReferenceString = String.format("%d", finalDeviceId);
			List<Integer> dataAsList = new ArrayList<Integer>();

			DataSendRequest dataRequest = new DataSendRequest();

			// Cloud API expects unsigned byte values.
			for (int i = 0; i < data.length; i++) {
				// Masking turns signed bytes into 0..255, e.g. (byte) 0xF0 is -16 and becomes 240.
				// A null data array throws NullPointerException here.
				dataAsList.add((Integer) ((int) (data[i]) & 0xff));
			}
			dataRequest.setDataOctets(dataAsList);

			try {
				final int value = apiClient.sendData(MeshService.getInstance().getTenantId(), String.valueOf(MeshService.getInstance().getSiteId()),
						String.valueOf(MeshService.getInstance().getMeshId()), requestIdReferenceString,
						MeshService.getInstance().getApplicationCode(),
						1, 1,
						requestAcknowledgment, dataRequest,
						new ResultCallback() {
							@Override
							public void onResult(final int responseCode,
							                     final int responseCode2, ErrorResponse errorMsg) {
							}
						}, new DataReceivedCallback() {

							@Override
							public void onDataReceived(
									DataReceivedResponse response, int responseCode,
									int responseCode2, ErrorResponse errorMsg) {
								// A null response posts nothing.
								if (response != null) {
									final int transaction_id = responseCode2;
									// Message code 212. DATA carries the bytes that were sent, not
									// bytes taken from the response, and MESHREQUESTID carries the
									// second response code.
									int type = 212;
									// getHandler needs setHandler to have been called and the
									// handler still reachable, or this throws
									// NullPointerException.
									Message message = MeshService.getInstance().getHandler().obtainMessage(type);
									Bundle dataBundle = new Bundle();
									dataBundle.putInt("DEVICEID", finalDeviceId);
									dataBundle.putInt("MESHREQUESTID", transaction_id);
									dataBundle.putByteArray("DATA", dataFinal);
									message.setData(dataBundle);
									message.sendToTarget();
								}
							}

						});
				// Returns whatever the cloud API returns; the data callback may fire later.
				return value;
			} catch (ApiException apex) {
				throw new CloudApiException(apex.getMessage());
			}
		default:
			throw new IllegalStateException("No bearer selected.");
		}
	}
}
