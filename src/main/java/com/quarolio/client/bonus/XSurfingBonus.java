/*
 * Holds a bonus and a count as strings; the constructor sets both and they are only read
 * afterwards.
 */
package com.quarolio.client.bonus;

public class XSurfingBonus {
	private String bonus;
	private String count;

	public XSurfingBonus(String bonus, String count) {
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
