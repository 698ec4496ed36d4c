/*
 * Renders chat messages from a list of MyChatsModel into a ListView, one bubble per message. Each
 * row is laid out from mychats_right_row when the message's isSelf value is "Y" and from
 * mychats_left_row otherwise, then filled with the message text and its send time. Rows cannot be
 * clicked or selected because isEnabled returns false for every position.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class MyChatsAdapter extends BaseAdapter {

    private Context context;
    private List<MyChatsModel> messagesItems;

    public MyChatsAdapter(Context context, List<MyChatsModel> messagesItems) {
        this.context = context;
        this.messagesItems = messagesItems;
    }

    @Override
    public int getCount() {
        return messagesItems.size();
    }

    @Override
    public Object getItem(int position) {
        return messagesItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the position.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MyChatsModel cItem = messagesItems.get(position);

        View v;
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The test is exact and case-sensitive, so "y" goes to the left layout, and a null isSelf
        // throws. convertView is ignored and a fresh row is inflated on each call, so a recycled
        // row of the other layout is never reused.
        if (messagesItems.get(position).isSelf().equals("Y")) {
            v = mInflater.inflate(R.layout.mychats_right_row, null);
        } else {
            v = mInflater.inflate(R.layout.mychats_left_row, null);
        }
        TextView txtMessage = (TextView) v.findViewById(R.id.txtMsg);
        TextView lblMsgDate = (TextView) v.findViewById(R.id.lblMsgDateTime);

        txtMessage.setText(cItem.getMessage());
        lblMsgDate.setText(cItem.getSendOn());

        return v;

    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
