/*
 * Checked exception that encryptProperties uses to wrap cipher and I/O failures, including a
 * missing private key file.
 */
package com.mitetro.license;

class LicenseGeneratingException extends Exception {
	public LicenseGeneratingException() {
	}

	public LicenseGeneratingException(String message) {
		super(message);
	}

	public LicenseGeneratingException(Throwable cause) {
		super(cause);
	}

	public LicenseGeneratingException(String message, Throwable cause) {
		super(message, cause);
	}
}
