/*
 * Dispatches messages posted to a main-looper Handler by message.what and by the integer stored
 * under "CLIENTREQUESTID" in the message bundle. Each call looks up the OtaUpdateManager singleton
 * and its listener. Depending on the case, it reports values read back in the "CVALUE" byte array,
 * advances the OTA state held statically in State, or asks the manager for further reads, writes
 * and image chunks. Several branches check State.getOtaState() to decide how a value is decoded.
 * So the state set by an earlier what 11 message decides how a later what 4 value is interpreted.
 */
package com.alvafen.app.ota;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvafen.app.logger.AviOnLogger;

import java.lang.ref.WeakReference;

/**
 * Main-looper handler that turns OTA messages (message.what plus the "CLIENTREQUESTID" request id)
 * into OTA state changes and callbacks on the OtaUpdateManager's listener.
 */
class OtaMessageHandler {
	private static final String TAG = "OtaMessageHandler";

	/**
	 * Created once in the constructor and returned by getHandler, so everything posted to it
	 * reaches handleMessage on the main thread.
	 */
	private SmHandler mSmHandler = null;

	private SmHandler initStateMachine(Looper looper) {
		mSmHandler = new SmHandler(looper);
		return mSmHandler;
	}


	protected OtaMessageHandler(String nameProtocol) {
		initStateMachine(Looper.getMainLooper());
	}

	public final Handler getHandler() {
		return mSmHandler;
	}

	private static class SmHandler extends Handler {
		/**
		 * Keeps the last value read in either CS block read state and is overwritten by the next
		 * such read.
		 */
		byte[] csblockNotificationValue = null;

		private SmHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {
			// The manager is fetched again for every message. When no manager is returned, the
			// listener stays null, and the whole what 4 branch is skipped.
			final WeakReference<OtaUpdateManager> otaMangaerRef = new WeakReference<>(OtaUpdateManager.getInstance());
			IOtaMessageListener listener = null;
			if (otaMangaerRef.get() != null) {
				listener = otaMangaerRef.get().getListener();
			}
			// Bundle.getInt returns 0 when the key is absent, and 0 matches no explicit case in
			// any of the inner switches.
			int clientRequestId = msg.getData().getInt("CLIENTREQUESTID");
			AviOnLogger.i(TAG, "handleMessage " + msg.what + " requestId " + clientRequestId);

			switch (msg.what) {
				// characteristic value received
				case 4:
					// The inner switch first handles the request-specific reading. The state chain
					// after it then decodes the same value again according to the current OTA
					// state.
					if (listener != null) {
						AviOnLogger.i(TAG, "MESSAGE_CHARACTERISTIC_VALUE " + clientRequestId);
						switch (clientRequestId) {
							case 29:
								AviOnLogger.i(TAG, "REQUEST_READ_DEVICE_SOFTWARE_VERSION");
								final byte[] value1 = msg.getData().getByteArray("CVALUE");
								// The bytes are decoded with the platform default charset.
								listener.onApplicationVersionUpdate(new String(value1));
								break;

							case 28:
								AviOnLogger.i(TAG, "REQUEST_READ_CSR_OTA_VERSION");
								// Only the first byte is used, printed as a signed decimal: 0x05
								// gives "5" and 0xFF gives "-1".
								listener.onCsrOtaVersionUpdate(String.valueOf(msg.getData().getByteArray("CVALUE")[0]));
								break;

							case 27:
								AviOnLogger.i(TAG, "REQUEST_READ_BL_SOFTWARE_VERSION");
								final byte[] value2 = msg.getData().getByteArray("CVALUE");
								listener.onSoftwareVersionUpdate(new String(value2));
								break;

							case 25:
								final byte[] statusValue = msg.getData().getByteArray("CVALUE");
								// The cast keeps the sign, so 0x80 arrives as -128, not 128.
								listener.onOtaTransferControlStatus((short) statusValue[0]);
								AviOnLogger.i(TAG, "REQUEST_READ_TRANSFER_CONTROL_STATUS");
								break;
							case 13:
								if (State.getOtaState() == State.OtaState.STATE_OTA_REFRESH_ATTRIBUTES) {
									final OtaUpdateManager manager = otaMangaerRef.get();
									// The disconnect is deferred by 10 seconds only while in
									// STATE_OTA_REFRESH_ATTRIBUTES. new Handler() binds to the
									// current looper, which is the main one here, and the Runnable
									// holds the manager strongly.
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											if (manager != null) {
												manager.disconnect();
											}
											AviOnLogger.i(TAG, "STATE_OTA_REFRESH_ATTRIBUTES 10000");
										}
									}, 10000);
								}
								AviOnLogger.i(TAG, "REQUEST_GET_APPLCATION_ONCHIP");
								break;
							case 11:
								AviOnLogger.i(TAG, "REQUEST_READ_BOOTLOADER_VERSION");
								// Like the CSR version, the first byte is formatted as a signed
								// decimal.
								final String version = String.format("%d", msg.getData().getByteArray("CVALUE")[0]);
								listener.onBootloaderVersionUpdate(version);
								break;

							case 9:
								AviOnLogger.i(TAG, "REQUEST_READ_DATA_TRANSFER");
								// Several bootloader reads share this request id, so the _FROM_BL
								// state set earlier by what 11 with ids 21 to 24 chooses the
								// decoding.
								if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL) {
									final byte[] value5 = msg.getData().getByteArray("CVALUE");
									String address = "";
									// The bytes are taken in reverse and each is followed by a
									// colon: {0x56,0x34,0x12} gives "12:34:56:", and substring
									// drops the trailing colon. An empty array makes substring
									// throw StringIndexOutOfBoundsException.
									for (int i = (value5.length - 1); i >= 0; i--) {
										address += String.format("%02X:", value5[i]);
									}
									listener.onBtAddressUpdate(address.substring(0, address.length() - 1));
									AviOnLogger.i(TAG, "STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL");
								} else if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL) {
									listener.onCrystalTrimUpdate(msg.getData().getByteArray("CVALUE")[0]);
									AviOnLogger.i(TAG, "STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL");
								} else if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL) {
									final byte[] value3 = msg.getData().getByteArray("CVALUE");
									String root = "";
									// Produces lower-case hex with no separator: {0x0A,0xFF} gives
									// "0aff".
									for (byte elem : value3) {
										root += String.format("%02x", elem);
									}
									listener.onIdentityRootUpdate(root);
									AviOnLogger.i(TAG, "STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL");
								} else if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL) {
									final byte[] value4 = msg.getData().getByteArray("CVALUE");
									String root = "";
									for (byte elem : value4) {
										root += String.format("%02x", elem);
									}
									listener.onEncryptionRootUpdate(root);
									AviOnLogger.i(TAG, "STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL");
								} else {
									// In any other state the value is treated as a challenge, and
									// the state moves to STATE_OTA_INIT_READ_CHALLENGE before the
									// reply is built.
									State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_CHALLENGE);
									listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_CHALLENGE);

									final byte[] msgBytes = msg.getData().getByteArray("CVALUE");

									if (msgBytes != null && otaMangaerRef.get() != null) {
										// A challenge longer than the shared key is reported as
										// message 5. The method then returns, which also skips the
										// state chain below.
										if (msgBytes.length > OtaUpdateManager.mSharedSecretKeySdk.length) {
											if (listener != null) {
												listener.onOtaMessageUpdate(5);
											}
											return;
										}
										// The encrypted reply is written back only when
										// encryptData returns non-null.
										final byte[] encrypted = otaMangaerRef.get().encryptData(msgBytes);
										if (encrypted != null) {
											otaMangaerRef.get().writeDataTransferCharacteristic(encrypted);
										}
									}
								}
								AviOnLogger.i(TAG, "STATE_OTA_INIT_READ_CHALLENGE");
								break;

							default:
								break;
						}

						// whatever the request, the value is also handled by the current OTA state
						if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS) {
							final byte[] value5 = msg.getData().getByteArray("CVALUE");
							String address = "";
							// Unlike the bootloader branch, the bytes keep their received order:
							// {0x12,0x34} gives "12:34".
							for (byte elem : value5) {
								address += String.format("%02X:", elem);
							}
							listener.onBtAddressUpdate(address.substring(0, address.length() - 1));
							AviOnLogger.i(TAG, "STATE_OTA_INIT_READ_BT_ADDRESS");
						} else if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM) {
							listener.onCrystalTrimUpdate(msg.getData().getByteArray("CVALUE")[0]);
						} else if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT) {
							final byte[] value3 = msg.getData().getByteArray("CVALUE");
							String root = "";
							for (byte elem : value3) {
								root += String.format("%02x", elem);
							}
							listener.onIdentityRootUpdate(root);
						} else if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT) {
							final byte[] value4 = msg.getData().getByteArray("CVALUE");
							String root = "";
							for (byte elem : value4) {
								root += String.format("%02x", elem);
							}
							listener.onEncryptionRootUpdate(root);
						} else if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_CS_BLOCK
								|| (State.getOtaState() == State.OtaState.STATE_OTA_READ_CS_BLOCK)) {
							csblockNotificationValue = msg.getData().getByteArray("CVALUE");
							AviOnLogger.i(TAG, "STATE_OTA_READ_CS_BLOCK");
							// A missing value, or one longer than 16 bytes, gets no callback and
							// ends handling.
							if (csblockNotificationValue != null && csblockNotificationValue.length <= 16) {
								listener.onCsBlockData(csblockNotificationValue);
								AviOnLogger.i(TAG, "csblockNotificationValue.length >16");
							} else {
								return;
							}
						} else if (State.getOtaState() == State.OtaState.STATE_OTA_SET_TRANSFER_CTRL) {
							AviOnLogger.i("OtaMessagehandler", "Set Boot loader transfer control in progress");
						} else {
							final byte[] value = msg.getData().getByteArray("CVALUE");
							// The log runs only when the array is longer than two bytes, so both
							// indexed reads stay in range.
							if (value.length > 2) {
								AviOnLogger.i("OtaMessageHandler", "onNotify was ignored,state :=" + State.getOtaState().valueOf() + ",value[0]=" + value[0] + ",value[1]=" + value[1]);
							}
						}
					}

					break;

				case 5: {
					int otaMessage;
					// Translates the request id into the listener's message code. For example, id
					// 9 becomes 5 and id 16 becomes 7, while unlisted ids pass through unchanged.
					switch (clientRequestId) {
						case 3:
							otaMessage = 1;
							break;
						case 4:
							otaMessage = 2;
							break;
						case 5:
							otaMessage = 3;
							break;
						case 6:
							otaMessage = 4;
							break;
						case 7:
							otaMessage = 6;
							break;
						case 8:
							otaMessage = 8;
							break;
						case 9:
							otaMessage = 5;
							break;
						case 12:
							otaMessage = 12;
							break;
						case 15:
							otaMessage = 11;
							break;
						case 16:
							otaMessage = 7;
							break;
						default:
							otaMessage = clientRequestId;
							break;
					}
					if (listener != null) {
						listener.onOtaMessageUpdate(otaMessage);
					}
				}
				break;

				case 11:
					// Most ids set the matching OTA state first and then notify the listener, so
					// later what 4 values are decoded against that state.
					switch (clientRequestId) {
						case 3:
							State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS);
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS);
							}
							break;

						case 4:
							State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM);
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM);
							}
							break;

						case 5:
							State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT);
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT);
							}
							break;

						case 6:
							State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT);
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT);
							}
							break;

						case 7:
							State.setOtaState(State.OtaState.STATE_OTA_SET_MODE);
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_MODE);
							}
							AviOnLogger.i(TAG, "REQUEST_ENABLE_OTA_MODE");
							break;

						case 10:
							// Here the listener is notified before the state is stored, the
							// reverse of the other cases.
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState.STATE_OTA_WRITE_RESPONSE);
							}
							AviOnLogger.i(TAG, "STATE_OTA_WRITE_RESPONSE");
							State.setOtaState(State.OtaState.STATE_OTA_WRITE_RESPONSE);
							if (otaMangaerRef.get() != null) {
								// The notification is registered first, then the versions are
								// requested, then, when enabled, four CS key reads each followed
								// by a data transfer read. The ids 21 to 24 passed here match the
								// what 11 cases that select the _FROM_BL decoding states.
								otaMangaerRef.get().registerBootloaderTransferControlNotifiocation();
								otaMangaerRef.get().readBootloadVersion();
								if (otaMangaerRef.get().getBootloaderSoftwareVersionSupported()) {
									otaMangaerRef.get().readBootloaderSoftwareVersion();
									AviOnLogger.i(TAG, "STATE_OTA_WRITE_RESPONSE for V6 onwards");
								}

								if (otaMangaerRef.get().getReadCskeyFromBootloader()) {
									otaMangaerRef.get().readCSKeysFromBootloaderService(21, 1);
									otaMangaerRef.get().readDataTransferCharacteristic();
									otaMangaerRef.get().readCSKeysFromBootloaderService(22, 2);
									otaMangaerRef.get().readDataTransferCharacteristic();
									otaMangaerRef.get().readCSKeysFromBootloaderService(23, 17);
									otaMangaerRef.get().readDataTransferCharacteristic();
									otaMangaerRef.get().readCSKeysFromBootloaderService(24, 18);
									otaMangaerRef.get().readDataTransferCharacteristic();
									AviOnLogger.i(TAG, "STATE_OTA_WRITE_RESPONSE for V5 only");
								}
								if (listener != null) {
									listener.onOtauStarted();
								}
							}
							break;

						case 12:
							State.setOtaState(State.OtaState.STATE_OTA_SET_CURRENT_APP);
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_CURRENT_APP);
							}
							AviOnLogger.i(TAG, "STATE_OTA_SET_CURRENT_APP");
							break;

						case 14:
						case 15:
							State.setOtaState(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
							}
							break;

						case 16:
							// Each id 16 message sets the state without a listener callback. It
							// then schedules, 50 ms later on the main looper, an increment
							// followed by the next image chunk.
							State.setOtaState(State.OtaState.STATE_OTA_DATA_TRANSFER);
							if (otaMangaerRef.get() != null) {
								otaMangaerRef.get().updateProgressbar();
								final OtaUpdateManager manager = otaMangaerRef.get();
								Handler handler = new Handler(Looper.getMainLooper());
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										manager.increment();
										manager.sendNextImageChunk();
									}

								}, 50);
							}
							break;

						case 17:
							State.setOtaState(State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
							if (otaMangaerRef.get() != null) {
								otaMangaerRef.get().updateProgressbar();
							}
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
							}
							break;

						case 18:
							if (otaMangaerRef.get() != null) {
								// Pause and abort both reset the manager's sent counter before the
								// state changes.
								otaMangaerRef.get().resetSentNum();
							}
							State.setOtaState(State.OtaState.STATE_OTA_PAUSE_DATA_TRANSFER);
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState.STATE_OTA_PAUSE_DATA_TRANSFER);
							}
							break;

						case 19:
							if (otaMangaerRef.get() != null) {
								otaMangaerRef.get().resetSentNum();
							}
							State.setOtaState(State.OtaState.STATE_OTA_ABORT_DATA_TRANSFER);
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState.STATE_OTA_ABORT_DATA_TRANSFER);
							}
							break;

						case 20:
							State.setOtaState(State.OtaState.STATE_OTA_READ_CS_BLOCK);
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState.STATE_OTA_READ_CS_BLOCK);
							}
							break;

						case 21:
							State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL);
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL);
							}
							break;

						case 22:
							State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL);
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL);
							}
							break;

						case 23:
							State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL);
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL);
							}
							break;

						case 24:
							State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL);
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL);
							}
							break;

						default:
							break;
					}
					break;

				case 14: {
					if (listener != null) {
						listener.onOtaMessageUpdate(9);
					}
				}
				break;


				case 15: {
					if (listener != null) {
						listener.onOtaMessageUpdate(10);
					}
				}
				break;

				case 19: {
					// This branch reacts only to id 15, setting the same state as ids 14 and 15
					// under what 11.
					if (clientRequestId == 15) {
						State.setOtaState(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
						if (listener != null) {
							listener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
						}
					}
				}
				break;

				default:
					break;
			}
		}
	}

}
