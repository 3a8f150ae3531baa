/*
 * Expiry rule with a fixed end date that is never treated as never-expired. Two instances are
 * equal when their dates are equal.
 */
package com.mitetro.license;

import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;

class ExpireByDate implements ExpireStrategy {
	/**
	 * Stays null until setDate is called. getExpiredDate returns it unchanged.
	 */
	private Date date = null;

	Date getDate() {
		return date;
	}

	void setDate(Date date) {
		this.date = date;
	}

	
	@Override
	public Date getExpiredDate() {
		return date;
	}

	@Override
	public boolean isNeverExpired() {
		return false;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ExpireByDate)) {
			return false;
		}
		ExpireByDate that = (ExpireByDate) o;
		return new EqualsBuilder().append(this.date, that.date).isEquals();
	}

}
