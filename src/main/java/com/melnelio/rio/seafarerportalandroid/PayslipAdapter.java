/*
 * Backs an expandable list of payslips grouped by year. Each group index points to a single-entry
 * map, and every count, group and child lookup goes through getYear, which reads that entry's key.
 * Rows are inflated once and refilled on reuse. The download icon is set in both branches, so a
 * recycled row keeps no earlier state. getPayslipAttachment takes the same group and child
 * positions as the list and starts the file download for that payslip.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import helper.FileDownload;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Payslips by year: each group is a map of one year to its payslips. A payslip row shows the
 * month, processed date and total, and a tick once its file was downloaded.
 */
public class PayslipAdapter extends BaseExpandableListAdapter {

    private Fragment fragment;
    /**
     * Each map is read through the first key its iterator returns, so one year per map is what
     * keeps groups and children consistent.
     */
    private ArrayList<HashMap<String, ArrayList<PayslipModel>>> paySlips;

    public PayslipAdapter(Fragment fragment, ArrayList<HashMap<String, ArrayList<PayslipModel>>> paySlips) {
        this.fragment = fragment;
        this.paySlips = paySlips;
    }

    /**
     * An empty map makes next() throw NoSuchElementException.
     */
    private String getYear(int groupPosition) {
        return paySlips.get(groupPosition).keySet().iterator().next();
    }

    @Override
    public int getGroupCount() {
        return paySlips.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is the size of that year's list, found again through getYear on every
        // call.
        return paySlips.get(groupPosition).get(getYear(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getYear(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return paySlips.get(groupPosition).get(getYear(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Child ids restart at 0 in every group, so they are unique only within a group; hasStableIds
     * returns false.
     */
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
        // A recycled row is reused as is, and only its text is reset.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the row root's XML layout params are not applied.
            convertView = inflater.inflate(R.layout.payslip_group_row, null);
        }
        TextView txtYear = (TextView) convertView.findViewById(R.id.txtYear);
        txtYear.setText(getYear(groupPosition));
        return convertView;
    }

    @SuppressLint("NewApi")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.payslip_child_row, null);
        }
        PayslipModel payslip = (PayslipModel) getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.txtMonth)).setText(payslip.getMonth());
        ((TextView) convertView.findViewById(R.id.txtProcessedOn)).setText(payslip.getProcessedOn());
        ((TextView) convertView.findViewById(R.id.txtTotal)).setText(payslip.getTotal());
        ImageView imgDownload = (ImageView) convertView.findViewById(R.id.imgDownload);
        // A value of 1 means the file was already downloaded, and the tick is shown tinted with
        // color_tertiary.
        if (payslip.getIsDownloaded() == 1) {
            imgDownload.setBackgroundResource(R.drawable.tick);
            imgDownload.setBackgroundTintList(ContextCompat.getColorStateList(fragment.getActivity(), R.color.color_tertiary));
        } else {
            imgDownload.setBackgroundResource(R.drawable.ashdownload);
            // Clearing the tint stops a recycled tick row from tinting the download icon.
            imgDownload.setBackgroundTintList(null);
        }
        // The icon is shown only when the trimmed flag is "Y". INVISIBLE rather than GONE keeps
        // its space in the row.
        imgDownload.setVisibility(payslip.getFlag().trim().equals("Y") ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Downloads and opens the payslip's file (page "PAYSLIP") when it has one.
     */
    public void getPayslipAttachment(int groupPosition, int childPosition) {
        PayslipModel payslip = (PayslipModel) getChild(groupPosition, childPosition);
        // This is the same "Y" test that the row icon uses, so a row showing no icon downloads
        // nothing.
        if (payslip.getFlag().trim().equals("Y")) {
            FileDownload fileDownload = new FileDownload(fragment.getActivity(), "Payslip " + payslip.getMonth() + " " + payslip.getYear());
            fileDownload.ToFileDownload("PAYSLIP", payslip.getCode(), payslip.getId(), payslip.getModifiedOn(), "", "");
        }
    }
}
