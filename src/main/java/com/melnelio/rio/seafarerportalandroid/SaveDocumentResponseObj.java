/*
 * Gson target for the document save reply. Callers read the status fields through getCommonEntity.
 */
package com.melnelio.rio.seafarerportalandroid;

import com.google.gson.annotations.SerializedName;

/**
 * The reply of the multipart document save, read by Gson: {"CommonEntity": {"IsAuthourized",
 * "TransactionStatus", "Message"}}.
 */
public class SaveDocumentResponseObj {

    /**
     * Gson matches the JSON key named here, not the field name. A reply without it leaves this
     * null.
     */
    @SerializedName("CommonEntity")
    private CommonEntity commonEntity;

    public CommonEntity getCommonEntity() {
        return commonEntity;
    }

    /**
     * Static so that Gson can create it without an enclosing instance.
     */
    public static class CommonEntity {
        /**
         * Each key must match the reply exactly as written. All three values are kept as strings,
         * so status checks compare text.
         */
        @SerializedName("IsAuthourized")
        private String isauthourized;
        @SerializedName("TransactionStatus")
        private String transactionstatus;
        @SerializedName("Message")
        private String message;

        public String getIsauthourized() {
            return isauthourized;
        }

        public String getTransactionstatus() {
            return transactionstatus;
        }

        public String getMessage() {
            return message;
        }
    }
}
