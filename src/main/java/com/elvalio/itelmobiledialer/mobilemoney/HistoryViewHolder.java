/*
 * Caches one log row's views; viewType records which layout they came from, and transactionId
 * holds the row's transaction.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.ImageView;
import android.widget.TextView;

final class HistoryViewHolder
{
	int viewType;
	TextView nameView;
	TextView numberView;
	TextView amountView;
	TextView timeView;
	ImageView typeIcon;
	ImageView contactImage;

	long transactionId;

}
