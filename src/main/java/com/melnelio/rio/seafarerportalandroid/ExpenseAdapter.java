/*
 * Binds each ExpenseModel to an expense_row view for a ListView, reusing a recycled row when one
 * is passed in. Each row shows a category icon chosen by category code and a status bar colored by
 * approval code. It also shows the description, or the category name when that is empty, plus the
 * date, the amount to two decimals and the currency. An extra marker appears only for non-pending
 * expenses whose amount string differs from the submitted amount string.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Factory class to generate each row view for values store in application storage
 */
public class ExpenseAdapter extends BaseAdapter {

    /**
     * "#0.00" keeps at least one integer digit and exactly two decimals: 5 becomes 5.00, 0.456
     * becomes 0.46, 1234.5 becomes 1234.50.
     */
    DecimalFormat amountFormat = new DecimalFormat("#0.00");

    private ArrayList<ExpenseModel> expenseModel;
    private Context context;

    public ExpenseAdapter(Context context, ArrayList<ExpenseModel> expenseModel) {
        this.context = context;
        this.expenseModel = expenseModel;
    }

    @Override
    public int getCount() {
        return expenseModel.size();
    }

    @Override
    public Object getItem(int position) {
        return expenseModel.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are removed or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A row is inflated only when the ListView offers no recycled view; the views below are
        // set again because a recycled row still shows its previous item.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.expense_row, null);
        }

        ImageView categoryImage = (ImageView) convertView.findViewById(R.id.imgCategory);
        ImageView submittedImage = (ImageView) convertView.findViewById(R.id.imgSubmitted);
        View statusView = convertView.findViewById(R.id.statusView);


        GradientDrawable gdDefault = (GradientDrawable) categoryImage.getBackground();


        // A switch on a String throws NullPointerException for a null code; any code outside the
        // five cases, including CATEGORY_MISCELLANEOUS, gets the miscellaneous icon.
        switch (expenseModel.get(position).getCategory_Code()) {
            case ExpenseContract.Expense.CATEGORY_TRAVEL:
                categoryImage.setImageResource(R.drawable.exp_travel);
                break;

            case ExpenseContract.Expense.CATEGORY_ACCOM:
                categoryImage.setImageResource(R.drawable.exp_accomodation);
                break;

            case ExpenseContract.Expense.CATEGORY_MEDICAL:
                categoryImage.setImageResource(R.drawable.exp_medical);
                break;

            case ExpenseContract.Expense.CATEGORY_MEAL:
                categoryImage.setImageResource(R.drawable.exp_meal);
                break;

            case ExpenseContract.Expense.CATEGORY_COURSE:
                categoryImage.setImageResource(R.drawable.exp_trainings);
                break;

            default:
                categoryImage.setImageResource(R.drawable.exp_miscellaneous);
                break;

        }

        // The approval code must also be non-null here, for the same reason as the category
        // switch.
        switch (expenseModel.get(position).getApproved()) {

            case ExpenseContract.Expense.STATUS_APPROVED:
                statusView.setBackgroundColor(Color.parseColor("#418F00"));
                break;

            case ExpenseContract.Expense.STATUS_PENDING:
                statusView.setBackgroundColor(Color.parseColor("#FE9D2A"));
                break;

            case ExpenseContract.Expense.STATUS_REJECTED:
                statusView.setBackgroundColor(Color.parseColor("#EC151C"));
                break;

        }


        // set description, falling back to the category name
        final TextView description = (TextView) convertView.findViewById(R.id.txtDesc);
        if (expenseModel.get(position).getDescription().isEmpty() ||
                expenseModel.get(position).getDescription().matches("")) {

            description.setText(expenseModel.get(position).getCategory_Name());

        } else {

            description.setText(expenseModel.get(position).getDescription());

        }


        final TextView date = (TextView) convertView.findViewById(R.id.txtDoADate);
        date.setText(expenseModel.get(position).getDate());

        final TextView amount = (TextView) convertView.findViewById(R.id.txtAmount);
        // The amount is held as a string and parsed by Double.valueOf before formatting, so a
        // non-numeric value throws NumberFormatException here.
        amount.setText(amountFormat.format(Double.valueOf(expenseModel.get(position).getAmount())));

        final TextView currency = (TextView) convertView.findViewById(R.id.txtCurrency);
        currency.setText(expenseModel.get(position).getCurrency());

        // The marker depends on plain string equality: an approved expense with amount "100.00"
        // and submitted amount "100" shows it, while a pending ("N") expense never does.
        if (expenseModel.get(position).getApproved().equals("N")) {
            submittedImage.setVisibility(View.GONE);
        } else if (expenseModel.get(position).getAmount().equals(expenseModel.get(position).getSubmittedAmount())) {
            submittedImage.setVisibility(View.GONE);

        } else {
            submittedImage.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
