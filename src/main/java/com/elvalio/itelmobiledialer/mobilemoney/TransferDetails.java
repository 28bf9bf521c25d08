package com.elvalio.itelmobiledialer.mobilemoney;

final class TransferDetails
{
	public String name;
	public String amount;
	public String reference;

	public TransferDetails() {
		name = "";
		amount = "";
		reference = "";
	}
}
