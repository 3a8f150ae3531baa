/*
 * Expiry rule that a License delegates getExpireDate and isNeverExpired to.
 */
package com.mitetro.license;

import java.util.Date;

public interface ExpireStrategy {
	public boolean isNeverExpired();

	public Date getExpiredDate();
}
