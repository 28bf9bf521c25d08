/*
 * Four text results of a top-up; clear and reset both set each one to "".
 */
package com.elvalio.itelmobiledialer.mobilemoney;

final class TopUpAmountResult {

	String balanceStatus = "";
	String transactionNumber = "";
	String cost = "";
	String amount = "";

	public final void clear() {
		balanceStatus = "";
		transactionNumber = "";
		cost = "";
		amount = "";
	}

	public final void reset() {
		clear();
	}
}
