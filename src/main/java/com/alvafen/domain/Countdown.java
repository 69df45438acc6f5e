/*
 * Carries two Gson-exposed long values, stimer and remaining, through plain getters and setters,
 * with no logic linking them.
 */
package com.alvafen.domain;

import com.google.gson.annotations.Expose;

public class Countdown {

	@Expose
	protected long stimer;
	@Expose
	protected long remaining;

	public long getStimer() {
		return stimer;
	}

	public void setStimer(long stimer) {
		this.stimer = stimer;
	}

	public long getRemaining() {
		return remaining;
	}

	public void setRemaining(long remaining) {
		this.remaining = remaining;
	}
}
