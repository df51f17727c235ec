package com.cyvevex.digipass.sdk.utils.notification.client;

import unnamed.AppHelpers;

import java.io.UnsupportedEncodingException;

import unnamed.ConfigException;

/**
 * 
 * This object is used to construct out of band data
 * 
 * 
 */
public final class NotificationMessageBuilder {

	/**
	 * The payload
	 */
	private String payload = null;

	/**
	 * Basic protected constructor
	 */
	protected NotificationMessageBuilder() {

	}

	/**
	 * Encodes and return the out of band data based on a payload
	 * 
	 * @return The complete out of band data as string
	 */
	public final String encode() throws ConfigException {

		// Checks if the payload is not null
		if (AppHelpers.isNullOrEmpty(payload)) {
			throw new ConfigException(-5453);

		}
		// Initialization of the out of band message
		StringBuffer builder = new StringBuffer();
		// Version
		byte version = 0x01;
		// Hex layout: version (2 digits), flag (2), size (4), num (2), id (2), payload byte length
		// (4), then the encoded payload. A two-byte payload starts "0100000101020002".
		builder.append(String.format("%02X", version));
		// Flag
		byte flag = 0x00;
		short size = 0x01;
		byte num = 1;
		builder.append(String.format("%02X%04X%02X", flag, size, num));
		// Payload
		byte id = 0x02;
		byte[] payloadUtf8Array = {};
		try {
			payloadUtf8Array = payload.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new ConfigException(-5450, ex);
		}
		// The length counts UTF-8 bytes, not characters, so "é" counts as 2.
		int sizePayload = payloadUtf8Array.length;
		String payloadHex = AppHelpers.toHex(payloadUtf8Array);
		builder.append(String.format("%02X%04X", id, sizePayload));
		builder.append(payloadHex);
		return builder.toString();
	}

	/**
	 * Sets the payload
	 * 
	 * @param payload
	 *            The playload
	 */
	public void setPayload(String payload) {
		this.payload = payload;

	}
}
