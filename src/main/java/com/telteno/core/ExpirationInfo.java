package com.telteno.core;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.Date;

public class ExpirationInfo {
	public enum Status {
		NotActivated,
		Valid,
		ExpiresSoon,
		ExpiresVerySoon,
		Expired,
		Undefined,
		Free,
		Trial
	}
	
	public Status status;
	public Date expirationDate;
	
	/**
	 * The date is copied so later changes to the caller's Date do not affect this object.
	 */
	public ExpirationInfo(Status status, Date expirationDate) {
		this.status = status;
		if ( expirationDate == null ) {
			this.expirationDate = expirationDate;
		} else {
			this.expirationDate = (Date) expirationDate.clone();
		}
	}

	/**
	 * expirationDate stays null here, so getRemainingDays must not be called on this instance.
	 */
	public ExpirationInfo() {
		this.status = Status.Undefined;
	}
	
	/**
	 * @return The remaining days, or -1 if already expired
	 */
	public final long getRemainingDays() {
		Date now;
		
		FClock clock = FClock.getInstance();
		MobileSecurityApplication appInstance = MobileSecurityApplication.getInstance();
		// -1000 means the clock has not been synced
		if (clock.fixedTime != -1000L) {
			now = new Date(clock.fixedTime);
		} else {
			Ntp ntp = Ntp.getInstance(appInstance);
			now = ntp.getCurrentDate();
		}
		if (now.getTime() > this.expirationDate.getTime()) {
			return -1;
		}
		
		// Expiration date is not yet reached, let's calculate 
		long daysUntil = this.expirationDate.getTime() - now.getTime(); // this milliseconds
		// Whole days are rounded down, plus one. For example, 36 hours left gives 1 + 1 = 2, and a
		// deadline under a day away gives 1.
		daysUntil = (daysUntil / (1000 * 60 * 60 * 24)) + 1; // one day added as current date still counts!
		
		return daysUntil;
	}
}
