package com.melnelio.rio.seafarerportalandroid;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Backs one of the two chat partner lists. Each row shows the initials in a circle coloured from
 * androidColors by position, and the name; office contacts (isContact) also show the job title.
 */
public class ChatContactAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ChatContactsModel> contactsList;
    private int[] androidColors;
    private boolean isContact;

    public ChatContactAdapter(Context context, ArrayList<ChatContactsModel> contactsList, int[] androidColors, boolean isContact) {
        this.context = context;
        this.contactsList = contactsList;
        this.androidColors = androidColors;
        this.isContact = isContact;
    }

    @Override
    public int getCount() {
        return contactsList.size();
    }

    @Override
    public Object getItem(int position) {
        return contactsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            vi = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chat_contact_row, parent, false);
        }
        ChatContactsModel model = contactsList.get(position);

        TextView txtInitials = (TextView) vi.findViewById(R.id.txtInitials);
        txtInitials.setText(getCharacters(model.getName()));
        // mutate() so that colouring one row's circle leaves the other rows' circles alone.
        GradientDrawable circle = (GradientDrawable) txtInitials.getBackground().mutate();
        circle.setColor(androidColors[position % androidColors.length]);

        TextView txtName = (TextView) vi.findViewById(R.id.txtContactName);
        txtName.setText(model.getName());

        TextView txtJobTitle = (TextView) vi.findViewById(R.id.txtJobTitle);
        if (isContact) {
            txtJobTitle.setText(model.getJobTitle());
            txtJobTitle.setVisibility(View.VISIBLE);
        } else {
            txtJobTitle.setVisibility(View.GONE);
        }
        return vi;
    }

    /**
     * The initials of a name: the first letter of its first word and of its last word, upper case
     * ("John Smith" gives "JS", "Accounts" gives "A").
     */
    public String getCharacters(String name) {
        String[] words = name.trim().split("\\s+");
        String initials = words[0].isEmpty() ? "" : words[0].substring(0, 1);
        if (words.length > 1)
            initials += words[words.length - 1].substring(0, 1);
        return initials.toUpperCase();
    }
}
