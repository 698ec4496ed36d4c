/*
 * Holds the string constants shared by the expense screens. These are stored column names for an
 * expense table and a downloaded-files table, relative service paths for fetching and saving
 * expenses, and the status and category codes the adapters compare against. Both nested classes
 * implement BaseColumns, so they also carry its _ID and _COUNT names.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.provider.BaseColumns;

public class ExpenseContract {

    /**
     * Fields for holding expense values in application storage
     */
    public static abstract class Expense implements BaseColumns {

        // Constants

        public static final String TABLE_NAME = "ExpenseEntity";

        /**
         * Each value is the literal stored column name, and some differ from the constant name
         * (COLUMN_NAME_DATE is InsedentialDate, COLUMN_NAME_REMARKS is ApprovalRemark), so match
         * stored data against the string.
         */
        public static final String COLUMN_NAME_EXPENSE_ID = "Expense_Id";
        public static final String COLUMN_NAME_VESSEL_ID = "VesselId";
        public static final String COLUMN_NAME_VESSEL_OBJECT_ID = "VesselObjectId";
        public static final String COLUMN_NAME_DATE = "InsedentialDate";
        public static final String COLUMN_NAME_DESC = "ExpenseDescription";
        public static final String COLUMN_NAME_APPROVED = "Approved";
        public static final String COLUMN_NAME_REMARKS = "ApprovalRemark";
        public static final String COLUMN_NAME_CATEGORY_NAME = "Category_Name";
        public static final String COLUMN_NAME_AMOUNT = "Amount";
        public static final String COLUMN_NAME_CURRENCY = "Currency";
        public static final String COLUMN_NAME_SUBMITTED_AMOUNT = "Submitted_Amount";
        public static final String COLUMN_NAME_CATEGORY_CODE = "Category_Code";
        public static final String COLUMN_NAME_CATEGORY_ID = "Category_ID";
        public static final String COLUMN_NAME_CURRENCY_ID = "Currency_ID";
        public static final String COLUMN_NAME_REIMBURSED_ON = "ReimbursedOn";
        public static final String COLUMN_NAME_TIME_STAMP = "Timestamp";
        public static final String COLUMN_NAME_FILE_NAME = "FileName";
        public static final String COLUMN_NAME_EMPLOYEE_ID = "EmpId";
        public static final String COLUMN_NAME_NULLABLE = "";

        /**
         * Relative service paths rather than full URLs; MULTIPLE_ATTACHMENT_EXPENSE_SAVE_METHOD is
         * a separate path from EXPENSE_SAVE_METHOD, so the two saves reach different endpoints.
         */
        public static final String EXPENSE_FETCH_METHOD = "Payment/FetchExpense";
        public static final String EXPENSE_ATTACHMENTS_FETCH = "Attachments/AttachmentsList";
        public static final String EXPENSE_SAVE_METHOD = "Payment/InsertExpense";
        public static final String MULTIPLE_ATTACHMENT_EXPENSE_SAVE_METHOD = "Payment/InsertExpenseV2";
        public static final String FETCH_EXPENSE_TYPES = "Home/FetchExpenseTypesList";

        /**
         * Taken from AppConfig.TIME_TO_REFRESH, so the refresh interval is changed there, not
         * here.
         */
        public static final long TIME_TO_REFRESH = AppConfig.TIME_TO_REFRESH;

        // Status and category codes

        public static final String STATUS_APPROVED = "Y";
        /**
         * ExpenseAdapter switches on these three codes to color the status bar, and
         * ExpenseAttachmentAdapter hides the delete icon for Y and R; comparisons are exact and
         * case-sensitive, so "y" matches none.
         */
        public static final String STATUS_PENDING = "N";
        public static final String STATUS_REJECTED = "R";


        /**
         * ExpenseAdapter picks a distinct icon for the first five codes, while MS and any unknown
         * code share the default miscellaneous icon.
         */
        public static final String CATEGORY_TRAVEL = "TR";
        public static final String CATEGORY_ACCOM = "AC";
        public static final String CATEGORY_MEDICAL = "MD";
        public static final String CATEGORY_MEAL = "ML";
        public static final String CATEGORY_COURSE = "CR";
        public static final String CATEGORY_MISCELLANEOUS = "MS";



    }

    /**
     * Fields for holding expense files values in application storage
     */
    public static abstract class DownloadFilesEntity implements BaseColumns{

        // Constants

        public static final String TABLE_NAME = "DownloadFilesEntity";

        /**
         * COLUMN_NAME_FILE_NAME uses the same FileName string as the expense table, and
         * COLUMN_NAME_ATTACHMENT is stored under the column Name.
         */
        public static final String COLUMN_NAME_ID = "ID";
        public static final String COLUMN_NAME_FILE_NAME = "FileName";
        public static final String COLUMN_NAME_ISSUE_DATE = "IssueDate";
        public static final String COLUMN_NAME_TABLE_TYPE = "TableType";
        public static final String COLUMN_NAME_SORT_ORDER = "SortOrder";
        public static final String COLUMN_NAME_MONTH = "Month";
        public static final String COLUMN_NAME_YEAR = "Year";
        public static final String COLUMN_NAME_COUNTRY = "Country";
        public static final String COLUMN_NAME_DOCUMENT_NO = "DocumentNo";
        public static final String COLUMN_NAME_DOC_CODE = "DocCode";
        public static final String COLUMN_NAME_EXPIRY_DATE = "ExpiryDate";
        public static final String COLUMN_NAME_FILE_URL = "FileUrl";
        public static final String COLUMN_NAME_DOC_TYPE = "Doctype";
        public static final String COLUMN_NAME_CONTENT_TYPE = "Content_Type";
        public static final String COLUMN_NAME_ATTACHMENT_MODIFIED_ON = "Attachment_Modified_On";
        public static final String COLUMN_NAME_ATTACHMENT = "Name";
        public static final String COLUMN_NAME_FILE_STREAM_ID = "FileStreamId";

    }
}
