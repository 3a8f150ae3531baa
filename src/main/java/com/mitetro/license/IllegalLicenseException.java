/*
 * Unchecked exception that decryptProperties throws, with no message or cause, whenever a license
 * code cannot be turned back into properties.
 */
package com.mitetro.license;

public class IllegalLicenseException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public IllegalLicenseException() {
    }

    public IllegalLicenseException(String message) {
        super(message);
    }

    public IllegalLicenseException(String message, Throwable cause) {
        super(message, cause);
    }

    public IllegalLicenseException(Throwable cause) {
        super(cause);
    }
}
