package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Stand-in for the QR-code scanner SDK's exception (the SDK cannot be had): the scan failed.
 * Handed back to the caller in the "output_exception" extra with result code 2.
 */
public class ScannerException extends Exception {

	public ScannerException(final String message) {
		super(message);
	}
}
