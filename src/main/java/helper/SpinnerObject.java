/*
 * Holds one picker row: a numeric id, the text shown, and an optional database code and renewal
 * flag. Each of the three constructors takes more of these than the one before it, and any field a
 * constructor does not take stays null.
 */
package helper;

/**
 * One row of a spinner or picker list; the spinner shows toString(), the value.
 */
public class SpinnerObject {

    private int id;
    private String value;
    private String databaseCode;
    private String isRenewalRequired;

    /**
     * Rows built here have a null databaseCode and isRenewalRequired, so those two getters return
     * null for them.
     */
    public SpinnerObject(int id, String value) {
        this.id = id;
        this.value = value;
    }

    public SpinnerObject(int id, String value, String databaseCode) {
        this.id = id;
        this.value = value;
        this.databaseCode = databaseCode;
    }

    public SpinnerObject(int id, String value, String databaseCode, String isRenewalRequired) {
        this.id = id;
        this.value = value;
        this.databaseCode = databaseCode;
        this.isRenewalRequired = isRenewalRequired;
    }

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getDatabaseCode() {
        return databaseCode;
    }

    public String getIsRenewalRequired() {
        return isRenewalRequired;
    }

    /**
     * The picker shows this text, so a row whose value is null has no label.
     */
    @Override
    public String toString() {
        return value;
    }
}
