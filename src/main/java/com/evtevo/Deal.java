/*
 * Holds a phrase together with a weed amount and a cash amount, stored as given.
 */
package com.evtevo;

public class Deal {
	public int weed, cash;
	public String phrase;

	public Deal(String phrase, int weed, int cash) {
		this.phrase = phrase;
		this.weed = weed;
		this.cash = cash;
	}
}
