/*
 * Renders notification entries into a ListView, one notifications_row per entry, reusing recycled
 * row views. For each entry it tints unread rows, picks an icon from the trimmed message type, and
 * fills the caption, the message and, for unread entries only, the elapsed-time text. Because rows
 * are recycled, every bind sets the background, the icon and the duration text in both branches,
 * so nothing from an earlier entry is left behind.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MyNotificationsAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<MyNotificationsModel> myNotificationsModel;
		
	public MyNotificationsAdapter(Context context, ArrayList<MyNotificationsModel> myNotificationsModel) {
		this.context = context;
		this.myNotificationsModel = myNotificationsModel;
	}

	@Override
	public int getCount() {
		return myNotificationsModel.size();
	}

	@Override
	public Object getItem(int position) {
		return myNotificationsModel.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// A row is inflated only when no recycled view is passed in; either way it must contain
		// relLayout, imgPageIcon, txtCaption, txtMsgDesc and txtTimeDuration.
		if (view == null) {
			LayoutInflater mInflater = (LayoutInflater)
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = mInflater.inflate(R.layout.notifications_row, null);
		}
		LinearLayout mainLayout = (LinearLayout) view
				.findViewById(R.id.relLayout);

		// Only an exact "Y" counts as read; any other value, including "y", is treated as unread,
		// and a null value throws.
		if (myNotificationsModel.get(position).isRead().equals("Y")) {
			mainLayout.setBackground(null);
		} else {
			// #4D000000 is ARGB: alpha 0x4D (77 of 255, about 30 percent) over black, a
			// translucent dark tint.
			mainLayout.setBackgroundColor(Color.parseColor("#4D000000"));
		}

		ImageView icon = (ImageView) view.findViewById(R.id.imgPageIcon);
		// Matches the trimmed type, case-sensitively, so "BankAccounts" must keep its mixed case.
		// A type that matches nothing shows no icon.
		icon.setImageDrawable(null);
		if (myNotificationsModel.get(position).getMsgType().trim().equals("PLAN")) {
			//plan icon
			icon.setImageResource(R.drawable.menu_plan);
		} else if (myNotificationsModel.get(position).getMsgType().trim().equals("TRAININGS")) {
			//trainings icon
			icon.setImageResource(R.drawable.menu_training);
		} else if (myNotificationsModel.get(position).getMsgType().trim().equals("DOWNLOADS")) {
			//downloads icon
			icon.setImageResource(R.drawable.menu_downloads);
		} else if (myNotificationsModel.get(position).getMsgType().trim().equals("DOCUMENTS")) {
			//documents icon
			icon.setImageResource(R.drawable.menu_documents);
		} else if (myNotificationsModel.get(position).getMsgType().trim().equals("CHAT")) {
			icon.setImageResource(R.drawable.menu_chat);
		}
		else if (myNotificationsModel.get(position).getMsgType().trim().equals("EXPENSE")) {
			icon.setImageResource(R.drawable.menu_expense);
		}
		else if (myNotificationsModel.get(position).getMsgType().trim().equals("PAYSLIP")) {
			icon.setImageResource(R.drawable.menu_payslip);
		}
		else if (myNotificationsModel.get(position).getMsgType().trim().equals("DOA")) {
			// DOA reuses the plan icon, just as PSF below reuses the QDMS icon.
			icon.setImageResource(R.drawable.menu_plan);
		}
		else if (myNotificationsModel.get(position).getMsgType().trim().equals("PROFILE")) {
			icon.setImageResource(R.drawable.profile);
		}
		else if (myNotificationsModel.get(position).getMsgType().trim().equals("BankAccounts")) {
			icon.setImageResource(R.drawable.menu_beneficiary);
		}
		else if (myNotificationsModel.get(position).getMsgType().trim().equals("ALLOTMENT")) {
			icon.setImageResource(R.drawable.menu_remittances);
		} else if (myNotificationsModel.get(position).getMsgType().trim().equals("FEEDBACK")) {
			icon.setImageResource(R.drawable.menu_feedback);
		} else if (myNotificationsModel.get(position).getMsgType().trim().equals("QDMS")) {
			icon.setImageResource(R.drawable.qdms_icon);
		} else if (myNotificationsModel.get(position).getMsgType().trim().equals("PSF")) {
			icon.setImageResource(R.drawable.qdms_icon);
		} else if (myNotificationsModel.get(position).getMsgType().trim().equals("NEWS")) {
			icon.setImageResource(R.drawable.menu_news);
		}

		// Caption
		TextView txtCaption = (TextView) view.findViewById(R.id.txtCaption);
		txtCaption.setText(myNotificationsModel.get(position).getCaption());

		// Description
		TextView txtMsgDesc = (TextView) view.findViewById(R.id.txtMsgDesc);
		txtMsgDesc.setText(myNotificationsModel.get(position).getMessage());

		// Duration
		TextView txtTimeDuration = (TextView) view.findViewById(R.id.txtTimeDuration);
		// Read entries get empty duration text, which also clears any text left in a recycled row.
		if (myNotificationsModel.get(position).isRead().equals("Y")) {
			txtTimeDuration.setText("");
		} else {
			txtTimeDuration.setText(myNotificationsModel.get(position).getDuration());
		}

		return view;
	}

}
