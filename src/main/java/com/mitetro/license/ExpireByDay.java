/*
 * Expiry rule that counts a number of days from a start date. A negative day count means the rule
 * never expires.
 */
package com.mitetro.license;

import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.time.DateUtils;

class ExpireByDay implements ExpireStrategy {

	private Date startDate = null;
	/**
	 * A negative value means never expires. A value of 0 expires at the start date itself.
	 */
	private int day;

	int getDay() {
		return day;
	}

	void setDay(int day) {
		this.day = day;
	}

	Date getStartDate() {
		return startDate;
	}

	void setStartDate(Date date) {
		startDate = date;
	}

	
	@Override
	public Date getExpiredDate() {
		if (isNeverExpired())
			return null;
		// Needs setStartDate first. With day 30, the result is startDate plus 30 days.
		return DateUtils.addDays(startDate, day);
	}

	@Override
	public boolean isNeverExpired() {
		if (day < 0)
			return true;
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ExpireByDay)) {
			return false;
		}
		ExpireByDay that = (ExpireByDay) o;
		// Only the day count is compared, so two rules with different start dates are still equal.
		return new EqualsBuilder().append(this.day, that.day).isEquals();
	}

	public boolean isObsolete(Date currDate) {
		Date expireDate = DateUtils.addDays(startDate, day);
		if (expireDate.getTime() < currDate.getTime())
			return true;
		return false;
	}

}
