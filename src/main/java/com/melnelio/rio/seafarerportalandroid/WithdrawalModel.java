/*
 * Holds one withdrawal request as six strings and flattens them into a Parcel so it can travel
 * inside an Intent or Bundle. writeToParcel and the Parcel constructor must handle the fields in
 * the same order, and CREATOR rebuilds each instance through that constructor.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One withdrawal request; passed to PendingWithdrawalActivity as "WithdrawalModel".
 */
public class WithdrawalModel implements Parcelable {

    private String requestedAmount, requestedOn, status, statusName, remarkToOffice, officeRemarks;

    public WithdrawalModel(String requestedAmount, String requestedOn, String status,
                           String statusName, String remarkToOffice, String officeRemarks) {
        this.requestedAmount = requestedAmount;
        this.requestedOn = requestedOn;
        this.status = status;
        this.statusName = statusName;
        this.remarkToOffice = remarkToOffice;
        this.officeRemarks = officeRemarks;
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on one side but not the other shifts every later value into the wrong
     * field.
     */
    protected WithdrawalModel(Parcel in) {
        requestedAmount = in.readString();
        requestedOn = in.readString();
        status = in.readString();
        statusName = in.readString();
        remarkToOffice = in.readString();
        officeRemarks = in.readString();
    }

    /**
     * Android looks this field up by the name CREATOR when unparcelling, so it must stay public,
     * static and final under this name.
     */
    public static final Creator<WithdrawalModel> CREATOR = new Creator<WithdrawalModel>() {
        @Override
        public WithdrawalModel createFromParcel(Parcel in) {
            return new WithdrawalModel(in);
        }

        @Override
        public WithdrawalModel[] newArray(int size) {
            return new WithdrawalModel[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestedAmount);
        dest.writeString(requestedOn);
        dest.writeString(status);
        dest.writeString(statusName);
        dest.writeString(remarkToOffice);
        dest.writeString(officeRemarks);
    }

    public String getRequestedAmount() {
        return requestedAmount;
    }

    public String getRequestedOn() {
        return requestedOn;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getRemarkToOffice() {
        return remarkToOffice;
    }

    public String getOfficeRemarks() {
        return officeRemarks;
    }
}
