/*
 * Keeps process-wide connection, scan, OTA and CS block read states in static fields. Setters are
 * package-private while getters are public. Each enum carries an explicit integer code returned by
 * valueOf().
 */
package com.alvafen.app.ota;

public class State {
	/**
	 * All four fields are null until first set, so comparisons with == made before then match no
	 * constant.
	 */
	private static ConnectionState mConnectionState;
	private static ScanState mScanState;
	private static OtaState mOtaState;
	private static ReadCsBlockState mReadCsBlockState;

	static void setState(ConnectionState state) {
		mConnectionState = state;
	}

	public static ConnectionState getState() {
		return mConnectionState;
	}

	static void setScanState(ScanState state) {
		mScanState = state;

	}

	public static ScanState getScanState() {
		return mScanState;
	}

	/**
	 * Only the OTA state accessors are synchronized on the State class; the other three fields
	 * have no locking.
	 */
	static synchronized void setOtaState(OtaState state) {
		mOtaState = state;

	}

	public static synchronized OtaState getOtaState() {
		return mOtaState;
	}

	static void setReadCsBlockState(ReadCsBlockState state) {
		mReadCsBlockState = state;

	}

	public static ReadCsBlockState getReadCsBlockState() {
		return mReadCsBlockState;
	}

	public enum ConnectionState {
		STATE_INVALID(0),
		STATE_INIT(1),
		STATE_IDLE(2),
		STATE_CONNECTING(3),
		STATE_CONNECTED(4),
		STATE_DISCONNECTING(5),
		STATE_CANCEL_CONNECTING(6);

		private final int index;

		ConnectionState(int valueIn) {
			index = valueIn;
		}

		public int valueOf() {
			return this.index;
		}
	}

	public enum ReadCsBlockState {

		READ_CS_BLOCK_BUILD_ID(0),
		READ_CS_BLOCK_BT_ADDRESS(1),
		READ_CS_BLOCK_XLST(2),
		/**
		 * The codes jump from 2 to 0x11, so the code differs from the ordinal for the last two
		 * constants.
		 */
		READ_CS_BLOCK_IDENTITY_ROOT(0x11),
		READ_CS_BLOCK_ENCRYPTION_ROOT(0x12);

		private int index;

		ReadCsBlockState(int valueIn) {
			index = valueIn;
		}

		/**
		 * Steps through declaration order, not code order, and returns null after
		 * READ_CS_BLOCK_ENCRYPTION_ROOT. For example, READ_CS_BLOCK_XLST gives
		 * READ_CS_BLOCK_IDENTITY_ROOT.
		 */
		public ReadCsBlockState getNext() {
			return this.ordinal() < values().length - 1
					? values()[this.ordinal() + 1]
					: null;
		}

		public int valueOf() {
			return this.index;
		}
	}

	public enum OtaState {

		STATE_OTA_IDLE(0),
		STATE_OTA_INIT_READ_DATABASE(1),
		STATE_OTA_INIT_READ_VERSION(2),
		STATE_OTA_INIT_CONFIGURING_CCD(3),
		STATE_OTA_INIT_READ_BT_ADDRESS(4),
		STATE_OTA_INIT_READ_XTAL_TRIM(5),
		STATE_OTA_INIT_READ_CHALLENGE(6),
		STATE_OTA_INIT_READ_CURRENT_APP(7),
		STATE_OTA_INIT_SET_CURRENT_APP(8),
		STATE_OTA_DATA_TRANSFER(9),
		STATE_OTA_PAUSE_DATA_TRANSFER(10),
		STATE_OTA_RESET_TRANSFER_CTRL(11),
		STATE_OTA_ABORT_DATA_TRANSFER(12),
		STATE_OTA_SET_MODE(13),
		STATE_OTA_SET_CURRENT_APP(14),
		STATE_OTA_GET_CURRENT_APP(15),
		STATE_OTA_WRITE_RESPONSE(16),
		STATE_OTA_SET_TRANSFER_CTRL(17),
		STATE_OTA_SET_TRANSFER_COMPLETE(18),
		STATE_OTA_INIT_READ_IDENTITY_ROOT(19),
		STATE_OTA_INIT_READ_ENCRYPTION_ROOT(20),
		STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL(21),
		STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL(22),
		STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL(23),
		STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL(24),
		STATE_OTA_INIT_READ_CS_BLOCK(25),
		STATE_OTA_READ_CS_BLOCK(26),
		STATE_OTA_READ_CS_BLOCK_PENDING(27),
		STATE_OTA_REFRESH_ATTRIBUTES(28),
		STATE_OTA_RECONNECT_GATT(29);


		private final int index;

		OtaState(int valueIn) {
			index = valueIn;
		}

		/**
		 * Each code here equals the ordinal, so STATE_OTA_DATA_TRANSFER returns 9; the message
		 * handler logs this number rather than the name.
		 */
		public int valueOf() {
			return this.index;
		}
	}

	public enum ScanState {
		STATE_SCAN_IDLE(0),
		STATE_SCAN_SCANNING(1),
		STATE_SCAN_CANCEL(2);

		private final int index;

		ScanState(int valueIn) {
			index = valueIn;
		}

		public int valueOf() {
			return this.index;
		}
	}

}
