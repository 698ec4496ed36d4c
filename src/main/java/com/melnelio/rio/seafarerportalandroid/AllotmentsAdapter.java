/*
 * Adapts allotments for an expandable list: each group is one RemittancesModel from the allotments
 * list, and its children are the monthly RemittancesModel entries that the details map holds under
 * that allotment's getId(). Every child lookup goes through getDetails, so counting, fetching and
 * drawing children all use the same list. The adapter keeps the caller's own list and map rather
 * than copies. Group and child ids are plain positions, which is why hasStableIds reports false.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Groups are the allotments; the children of a group are its monthly details, taken from the map
 * under the allotment's id.
 */
public class AllotmentsAdapter extends BaseExpandableListAdapter {
    private Context context;
    private ArrayList<RemittancesModel> allotments;
    /**
     * Keyed by allotment id; getDetails reads an id with no entry as an empty list.
     */
    private HashMap<Integer, ArrayList<RemittancesModel>> allotmentDetails;

    public AllotmentsAdapter(Context context, ArrayList<RemittancesModel> allotments,
                             HashMap<Integer, ArrayList<RemittancesModel>> allotmentDetails) {
        this.context = context;
        this.allotments = allotments;
        this.allotmentDetails = allotmentDetails;
    }

    /**
     * Finds a group's children by its allotment's id and returns a fresh empty list when the map
     * has no entry, so getChildrenCount gives 0 instead of throwing a NullPointerException. A
     * groupPosition outside allotments throws IndexOutOfBoundsException from the list.
     */
    private ArrayList<RemittancesModel> getDetails(int groupPosition) {
        ArrayList<RemittancesModel> details = allotmentDetails.get(allotments.get(groupPosition).getId());
        return details == null ? new ArrayList<RemittancesModel>() : details;
    }

    @Override
    public int getGroupCount() {
        return allotments.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getDetails(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return allotments.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getDetails(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions double as ids and change when the list is reordered, which matches
        // hasStableIds() returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            // Inflated without a parent, so the root layout parameters from the XML are not
            // applied; a recycled convertView is reused as it is and only its texts are reset.
            vi = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.allotments_group_row, null);
        }
        // The amount is shown after its currency code, so code "USD" and amount 250 give "USD
        // 250"; bank name and account number are joined with " - ".
        RemittancesModel allotment = allotments.get(groupPosition);
        ((TextView) vi.findViewById(R.id.txtBeneficiaryName)).setText(allotment.getBeneficiaryName());
        ((TextView) vi.findViewById(R.id.txtBankName)).setText(allotment.getBankName() + " - " + allotment.getAccountNo());
        ((TextView) vi.findViewById(R.id.txtAmount)).setText(allotment.getCode() + " " + allotment.getAmount());
        ((TextView) vi.findViewById(R.id.txtPeriod)).setText(allotment.getPeriod());
        return vi;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            vi = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.allotments_child_row, null);
        }
        // Uses the same lookup as getChildrenCount, so childPosition indexes the same list that
        // was counted.
        RemittancesModel detail = getDetails(groupPosition).get(childPosition);
        ((TextView) vi.findViewById(R.id.txtMonth)).setText(detail.getMonth() + " " + detail.getYear());
        // Text and colour are both set in each branch because a recycled row may still carry the
        // other state's colour; getStatus() must not be null, and only an exact, case-sensitive
        // "PEN" takes the pending branch.
        TextView status = (TextView) vi.findViewById(R.id.txtStatus);
        // PEN is a month not yet processed; any other status is a processed one.
        if (detail.getStatus().equals("PEN")) {
            status.setText(R.string.allot_pending);
            status.setTextColor(ContextCompat.getColor(context, R.color.pending_text));
        } else {
            status.setText(R.string.allot_processed);
            status.setTextColor(ContextCompat.getColor(context, R.color.color_tertiary));
        }
        ((TextView) vi.findViewById(R.id.txtTransactionDate)).setText(detail.getTransactionDate());
        return vi;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets taps on detail rows reach a child click listener.
        return true;
    }
}
