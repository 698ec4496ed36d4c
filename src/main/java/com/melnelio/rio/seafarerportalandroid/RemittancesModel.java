/*
 * Serves as both an allotment row and a monthly detail row. Each constructor fills its own set of
 * fields and leaves the rest null. operation is the only value set after construction.
 */
package com.melnelio.rio.seafarerportalandroid;

import java.io.Serializable;

/**
 * One allotment (13-argument constructor) or one monthly detail of an allotment (5-argument
 * constructor, id is the allotment's id). Passed to AddAllotment with putExtra as a Serializable.
 */
public class RemittancesModel implements Serializable {
    /**
     * All fields are int or String, so default Java serialization carries the whole object through
     * the Intent extra.
     */
    private int id;
    private String beneficiaryName;
    private String bankName;
    private String code;
    private String accountNo;
    private String amount;
    private String period;
    // A detail row carries no period; "" keeps the delete of its allotment from reading null.
    private String fromDate = "";
    private String toDate = "";
    private String status;
    private String month;
    private String year;
    private String transactionDate;
    /**
     * Null until setOperation is called.
     */
    private String operation;

    /**
     * Leaves every field null except fromDate and toDate, which keep their initializers.
     */
    public RemittancesModel() {
    }

    public RemittancesModel(int id, String beneficiaryName, String bankName, int bankAccountId, String currencyId,
                            String code, String accountNo, String amount, String period, String fromDate,
                            String toDate, String allotmentType, String isEditable) {
        this.id = id;
        this.beneficiaryName = beneficiaryName;
        this.bankName = bankName;
        this.code = code;
        this.accountNo = accountNo;
        this.amount = amount;
        this.period = period;
        // These overwrite the initializers, so a null argument leaves fromDate or toDate null.
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    /**
     * Leaves beneficiary, bank, code, account, amount and period null, while fromDate and toDate
     * keep their initializers.
     */
    public RemittancesModel(int id, String status, String month, String year, String transactionDate) {
        this.id = id;
        this.status = status;
        this.month = month;
        this.year = year;
        this.transactionDate = transactionDate;
    }

    public int getId() {
        return id;
    }

    public String getBeneficiaryName() {
        return beneficiaryName;
    }

    public String getBankName() {
        return bankName;
    }

    public String getCode() {
        return code;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public String getAmount() {
        return amount;
    }

    public String getPeriod() {
        return period;
    }

    public String getFromDate() {
        return fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public String getStatus() {
        return status;
    }

    public String getMonth() {
        return month;
    }

    public String getYear() {
        return year;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
