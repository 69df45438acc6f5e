package com.alvafen.util;

/**
 * Outcome of OperableItemHelper.checkOperableItemStatus: a status code (0 nothing to do, 1 whole
 * group must be updated, 2 single device can be updated, 3 some devices must be updated, 4 devices
 * cannot be updated), the title (a string resource) and message to show, the name of the one
 * device a message is about, and how many devices cannot be updated. A new status is 0 with no
 * title or message.
 */
public class MessageValidationStatus {

	private int status = 0;
	private int title;
	private String message;
	private String specialDeviceName;
	private int notUpdateableCount;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getTitle() {
		return title;
	}

	public void setTitle(int title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSpecialDeviceName() {
		return specialDeviceName;
	}

	public void setSpecialDeviceName(String specialDeviceName) {
		this.specialDeviceName = specialDeviceName;
	}

	public int getNotUpdateableCount() {
		return notUpdateableCount;
	}

	public void setNotUpdateableCount(int notUpdateableCount) {
		this.notUpdateableCount = notUpdateableCount;
	}
}
