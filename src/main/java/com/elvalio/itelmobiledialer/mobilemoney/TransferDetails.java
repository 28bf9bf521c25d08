/*
 * Holds a transfer's id, status id and status message as strings, all starting empty rather than
 * null.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

final class TransferDetails
{
	public String transactionId;
	public String statusId;
	public String statusMessage;

	public TransferDetails() {
		transactionId = "";
		statusId = "";
		statusMessage = "";
	}
}
