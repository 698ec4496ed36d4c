/*
 * Carries one expense bill as fifteen strings and flattens them into a Parcel so it can travel as
 * an Intent extra. The Parcel constructor reads the fields back in the same order writeToParcel
 * writes them. Callers read the values through the getters.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One expense bill as stored in ExpenseEntity; passed to SubmitBillActivity as "EXPENSE_MODEL".
 */
public class ExpenseModel implements Parcelable {

    /**
     * Every value is kept as a String, amounts and ids included, so any arithmetic or comparison
     * needs the caller to parse it first.
     */
    private String Expense_Id, VesselId, VesselObjectId, Date, Description, Approved, Remarks,
            Category_Name, Amount, Currency, SubmittedAmount, Category_Code, Category_ID,
            Currency_ID, ReimbursedOn;

    /**
     * Arguments are positional and all Strings, so swapping two of them still compiles but
     * silently stores values in the wrong fields.
     */
    public ExpenseModel(String expense_Id, String vesselId, String vesselObjectId, String date,
                        String description, String approved, String remarks, String category_Name,
                        String amount, String currency, String submittedAmount, String category_Code,
                        String category_ID, String currency_ID, String reimbursedOn) {
        Expense_Id = expense_Id;
        VesselId = vesselId;
        VesselObjectId = vesselObjectId;
        Date = date;
        Description = description;
        Approved = approved;
        Remarks = remarks;
        Category_Name = category_Name;
        Amount = amount;
        Currency = currency;
        SubmittedAmount = submittedAmount;
        Category_Code = category_Code;
        Category_ID = category_ID;
        Currency_ID = currency_ID;
        ReimbursedOn = reimbursedOn;
    }

    /**
     * Must read exactly in the order writeToParcel writes. If a field is added or moved in only
     * one of the two places, every later value shifts into the wrong field without any error.
     */
    protected ExpenseModel(Parcel in) {
        Expense_Id = in.readString();
        VesselId = in.readString();
        VesselObjectId = in.readString();
        Date = in.readString();
        Description = in.readString();
        Approved = in.readString();
        Remarks = in.readString();
        Category_Name = in.readString();
        Amount = in.readString();
        Currency = in.readString();
        SubmittedAmount = in.readString();
        Category_Code = in.readString();
        Category_ID = in.readString();
        Currency_ID = in.readString();
        ReimbursedOn = in.readString();
    }

    /**
     * Android finds this static field by the name CREATOR when it rebuilds the object from an
     * extra, so it must stay public, static and named this way.
     */
    public static final Creator<ExpenseModel> CREATOR = new Creator<ExpenseModel>() {
        @Override
        public ExpenseModel createFromParcel(Parcel in) {
            return new ExpenseModel(in);
        }

        @Override
        public ExpenseModel[] newArray(int size) {
            // Returns an array of nulls, which the framework fills when it unparcels an array of
            // models.
            return new ExpenseModel[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, since no file descriptors or other special objects are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null and readString returns it as null, so unset fields come
        // back as null rather than as empty text.
        dest.writeString(Expense_Id);
        dest.writeString(VesselId);
        dest.writeString(VesselObjectId);
        dest.writeString(Date);
        dest.writeString(Description);
        dest.writeString(Approved);
        dest.writeString(Remarks);
        dest.writeString(Category_Name);
        dest.writeString(Amount);
        dest.writeString(Currency);
        dest.writeString(SubmittedAmount);
        dest.writeString(Category_Code);
        dest.writeString(Category_ID);
        dest.writeString(Currency_ID);
        dest.writeString(ReimbursedOn);
    }

    public String getExpense_Id() {
        return Expense_Id;
    }

    public String getVesselId() {
        return VesselId;
    }

    public String getVesselObjectId() {
        return VesselObjectId;
    }

    public String getDate() {
        return Date;
    }

    public String getDescription() {
        return Description;
    }

    public String getApproved() {
        return Approved;
    }

    public String getRemarks() {
        return Remarks;
    }

    public String getCategory_Name() {
        return Category_Name;
    }

    public String getAmount() {
        return Amount;
    }

    public String getCurrency() {
        return Currency;
    }

    public String getSubmittedAmount() {
        return SubmittedAmount;
    }

    public String getCategory_Code() {
        return Category_Code;
    }

    public String getCategory_ID() {
        return Category_ID;
    }

    public String getCurrency_ID() {
        return Currency_ID;
    }

    public String getReimbursedOn() {
        return ReimbursedOn;
    }
}
