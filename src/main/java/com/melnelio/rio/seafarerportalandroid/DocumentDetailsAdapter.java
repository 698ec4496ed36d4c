/*
 * Turns a list of DocumentsModel into rows for a ListView, using the list position as each row's
 * ID. getView inflates a new row on every call and does not reuse the recycled view. It then fills
 * in the name, an optional country, the date range, a name colour based on expiry and a status
 * icon based on IsDirect.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DocumentDetailsAdapter extends BaseAdapter {
    private Context mContext;
    ArrayList<DocumentsModel> documentsList;

    public DocumentDetailsAdapter(Context mContext, ArrayList<DocumentsModel> documentsList) {
        this.mContext = mContext;
        this.documentsList = documentsList;
    }

    @Override
    public int getCount() {
        return documentsList.size();
    }

    @Override
    public Object getItem(int i) {
        return documentsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The ID is just the position, so it stays valid only while the list holding it is not
        // replaced.
        return i;
    }

    /**
     * The lint suppression covers setBackgroundTintList, which exists only from API 21.
     */
    @SuppressLint("NewApi")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call and the ViewHolder is not attached as a tag, so it
        // only groups the lookups for this one row.
        View rowView = inflater.inflate(R.layout.document_details_row, null);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.txtName = rowView.findViewById(R.id.txtName);
        viewHolder.txtLocation = rowView.findViewById(R.id.txtLocation);
        viewHolder.txtSchedule = rowView.findViewById(R.id.txtSchedule);
        viewHolder.imgStatus = rowView.findViewById(R.id.imgStatus);
        viewHolder.linValidDate = rowView.findViewById(R.id.linValidDate);

        viewHolder.txtName.setText(documentsList.get(i).getDocumentName());

        // An empty country hides the location line, so the row collapses instead of showing a
        // blank line.
        if (!documentsList.get(i).getCountry().isEmpty()) {
            viewHolder.txtLocation.setVisibility(View.VISIBLE);
            viewHolder.txtLocation.setText(documentsList.get(i).getCountry());
        } else {
            viewHolder.txtLocation.setVisibility(View.GONE);
        }

        // With an expiry date the row shows "issue - expiry", for example "A - B" for issue A and
        // expiry B. Without one it shows only the issue date, and linValidDate keeps its inflated
        // visibility.
        if (!documentsList.get(i).getExpiryDate().isEmpty()) {
            viewHolder.linValidDate.setVisibility(View.VISIBLE);
            viewHolder.txtSchedule.setText(documentsList.get(i).getIssueDate() + " - " + documentsList.get(i).getExpiryDate());
        } else {
            viewHolder.txtSchedule.setText(documentsList.get(i).getIssueDate());
        }

        // A trimmed IsExpired of "Y" draws the name in #ff6861; any other value uses #222222.
        if (documentsList.get(i).getIsExpired().trim().equals("Y")) {
            viewHolder.txtName.setTextColor(Color.parseColor("#ff6861"));
        } else {
            viewHolder.txtName.setTextColor(Color.parseColor("#222222"));
        }

        // A trimmed IsDirect of "Y" shows the tinted approved icon and "N" shows the pending icon.
        // Any other value hides the icon entirely.
        if (documentsList.get(i).getIsDirect().trim().equals("Y")) {
            viewHolder.imgStatus.setBackgroundResource(R.drawable.approved);
            viewHolder.imgStatus.setBackgroundTintList(ContextCompat.getColorStateList(mContext, R.color.color_tertiary));
        } else if (documentsList.get(i).getIsDirect().trim().equals("N")) {
            viewHolder.imgStatus.setBackgroundResource(R.drawable.pending);
        } else {
            viewHolder.imgStatus.setVisibility(View.GONE);
        }

        return rowView;
    }

    static class ViewHolder {
        TextView txtName;
        ImageView imgStatus;
        TextView txtLocation;
        TextView txtSchedule;
        LinearLayout linValidDate;
    }
}
