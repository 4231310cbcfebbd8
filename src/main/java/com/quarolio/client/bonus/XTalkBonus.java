/*
 * Pairs a bonus string with a count string; both are fixed at construction and read through
 * getters.
 */
package com.quarolio.client.bonus;

public class XTalkBonus {
	private String bonus;
	private String count;

	public XTalkBonus(String bonus, String count) {
		this.bonus = bonus;
		this.count = count;
	}

	public String getBonus() {
		return bonus;
	}

	public String getCount() {
		return count;
	}
}
