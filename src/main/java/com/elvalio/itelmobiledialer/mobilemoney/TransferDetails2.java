/*
 * Holds one transfer's recipient, transaction number, cost, amount and country as strings; clear
 * resets each to empty.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

final class TransferDetails2 {

	String recipientNumber = "";
	String transactionNumber = "";
	String cost = "";
	String amount = "";
	String country = "";

	public TransferDetails2() {
	}

	public final void clear() {
		recipientNumber = "";
		transactionNumber = "";
		cost = "";
		amount = "";
		country = "";
	}
}
