/*
 * Holds the fields of one payslip that PayslipAdapter shows in a row and that its download call
 * passes on.
 */
package com.melnelio.rio.seafarerportalandroid;

/**
 * One payslip (a row of the PaySlips table): month of a year, processed date, total and its file.
 */
public class PayslipModel {

    /**
     * flag is compared with "Y" to decide whether a file exists. code, id and modifiedOn are sent
     * with the "PAYSLIP" download request.
     */
    private String id, month, processedOn, total, code, year, modifiedOn, flag;
    private int isDownloaded;

    public PayslipModel(String id, String month, String processedOn, String total, String code, String year,
                        String fileName, String modifiedOn, String remarks, String flag, int isDownloaded,
                        String refId, String isReviewed, String isDirect) {
        this.id = id;
        this.month = month;
        this.processedOn = processedOn;
        this.total = total;
        this.code = code;
        this.year = year;
        this.modifiedOn = modifiedOn;
        this.flag = flag;
        // 1 makes the row show a tick; any other value shows the download icon.
        this.isDownloaded = isDownloaded;
    }

    public String getId() {
        return id;
    }

    public String getMonth() {
        return month;
    }

    public String getProcessedOn() {
        return processedOn;
    }

    public String getTotal() {
        return total;
    }

    public String getCode() {
        return code;
    }

    public String getYear() {
        return year;
    }

    public String getModifiedOn() {
        return modifiedOn;
    }

    public String getFlag() {
        return flag;
    }

    public int getIsDownloaded() {
        return isDownloaded;
    }
}
