package com.elvalio.itelmobiledialer.mobilemoney;

final class TransferDetails2 {

	String transactionType = "";
	String transactionNumber = "";
	String cost = "";
	String amount = "";
	String notificationNumber = "";

	public TransferDetails2() {
	}

	public final void clear() {
		transactionType = "";
		transactionNumber = "";
		cost = "";
		amount = "";
		notificationNumber = "";
	}
}
