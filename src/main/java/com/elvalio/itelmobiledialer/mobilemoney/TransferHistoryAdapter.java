/*
 * Binds the transfer-log cursor to list rows, with section header rows mixed in by the base
 * adapter. getView asks the base class for each position's view type. Type 0 is a transfer row,
 * filled from the cursor with contact name, photo, time, amount and a status icon. Any other type
 * is a header whose text comes from sectionHeaders. Row views are recycled through a
 * HistoryViewHolder kept in the view's tag.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.rupatel.R;
import com.elvalio.itelmobiledialer.topup.CursorAdapterBase;
import com.elvalio.itelmobiledialer.util.ContactHelper;

import java.text.DateFormat;
import java.util.Date;

final class TransferHistoryAdapter extends CursorAdapterBase
{

	final MoneyTransferLogFragment fragment;

	public TransferHistoryAdapter(MoneyTransferLogFragment fragment, Cursor cursor, String field) {
		super(cursor, field);
		this.fragment = fragment;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		View itemView = convertView;
		int type = getItemViewType(position);
		// With an empty cursor nothing is bound and convertView is returned as given.
		if(cursor.getCount()>0){
		if (type == 0) {
			// Retrieve the content view holder
			HistoryViewHolder viewHolder = null;
			if (itemView == null) {
				// If the view is empty, set the new view holder and inflate it
				itemView = fragment.getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_items, null);
				viewHolder = new HistoryViewHolder();
				viewHolder.viewType = type;
				viewHolder.nameView = (TextView) itemView.findViewById(R.id.pcl_name);
				viewHolder.typeIcon = (ImageView) itemView.findViewById(R.id.pcl_type);
				viewHolder.numberView = (TextView) itemView.findViewById(R.id.pcl_number);
				viewHolder.timeView = (TextView) itemView.findViewById(R.id.pcl_time);
				viewHolder.contactImage = (ImageView) itemView.findViewById(R.id.contact_image);
				viewHolder.amountView = (TextView) itemView.findViewById(R.id.pcl_duration);
				// Set the content tag
				itemView.setTag(viewHolder);
			} else {// Get the content tag
				viewHolder = (HistoryViewHolder) itemView.getTag();
				// A recycled holder from the other view type has its fields looked up again before
				// reuse.
				if (viewHolder.viewType != type) {
					viewHolder.viewType = type;
					viewHolder.nameView = (TextView) itemView.findViewById(R.id.pcl_name);
					viewHolder.typeIcon = (ImageView) itemView.findViewById(R.id.pcl_type);
					viewHolder.numberView = (TextView) itemView.findViewById(R.id.pcl_number);
					viewHolder.timeView = (TextView) itemView.findViewById(R.id.pcl_time);
					viewHolder.contactImage = (ImageView) itemView.findViewById(R.id.contact_image);
					viewHolder.amountView = (TextView) itemView.findViewById(R.id.pcl_duration);
				}
			}

			// Set the content data

			cursor.moveToPosition(position - ((Integer) sectionOffsets.get(position)).intValue());

			// The row read here is the list position minus its section offset, so position 4 with
			// offset 2 reads cursor row 2.
			String number = cursor.getString(cursor.getColumnIndex("number"));
			String amount = cursor.getString(cursor.getColumnIndex("amount"));
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			long time = cursor.getLong(cursor.getColumnIndex("date"));
			String name = ContactHelper.getContactName(fragment.getActivity(), number);
			// Without a contact name, the number moves into the name slot and the number slot
			// shows the unknown label.
			if (name == null || name.equals("")) {
				viewHolder.nameView.setText(number);
				viewHolder.numberView.setText(R.string.unknown);
			} else {
				viewHolder.nameView.setText(name);
				viewHolder.numberView.setText(number);
			}
			// Only the short time of day is shown for each row.
			viewHolder.timeView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time)));

			// Status 1 shows the success icon, 0 the failure icon, and any other value the pending
			// icon.
			if (status == 1)
				viewHolder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_success);
			else if (status == 0)
				viewHolder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_failure);
			else
				viewHolder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_pending);
			Uri contactImageUri = ContactHelper.getContactPhotoUri(fragment.getActivity(), number);
			// Rows with no contact photo get the placeholder image.
			if (contactImageUri == null)
				viewHolder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
			else
				viewHolder.contactImage.setImageURI(contactImageUri);

			viewHolder.amountView.setText(fragment.getString(R.string.amount) + amount);
			// The row's transaction id is stored on its holder, so it travels with the recycled
			// view's tag.
			viewHolder.transactionId = cursor.getLong(cursor.getColumnIndex("transactionid"));
		} else {
			HistoryViewHolder viewHolder = null;
			// If the view is empty, set the new view holder and inflate it
			if (itemView == null) {
				itemView = fragment.getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_header, null);
				viewHolder = new HistoryViewHolder();
				viewHolder.viewType = type;
				viewHolder.timeView = (TextView) itemView.findViewById(R.id.pcl_header);
				// Set the content tag
				itemView.setTag(viewHolder);
			} else {// Get the content tag
				viewHolder = (HistoryViewHolder) itemView.getTag();
				if (viewHolder.viewType != type) {
					viewHolder.viewType = type;
					viewHolder.timeView = (TextView) itemView.findViewById(R.id.pcl_header);
				}
			}
			// Header text is looked up by the list position itself, not by the cursor row.
			viewHolder.timeView.setText((CharSequence) sectionHeaders.get(Integer.valueOf(position)));
		}
		}
		return itemView;
	}

}
