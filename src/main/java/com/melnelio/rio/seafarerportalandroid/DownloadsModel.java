/*
 * Holds one downloads-list row as fixed values. They are set once in the constructor and read back
 * through getters; there are no setters, so an instance never changes after it is made.
 */
package com.melnelio.rio.seafarerportalandroid;

/**
 * One row of the downloads list. isAttach is the row's Flag: "Y" when a file can be downloaded.
 */
public class DownloadsModel {

    private String documentID, documentType, documentName, isAttach, modifiedOn;
    /**
     * Stored and returned exactly as passed; as a primitive int it is never null, unlike the
     * string fields.
     */
    private int isDownloaded;

    public DownloadsModel(String documentID, String documentType, String documentName, String filePath, String download,
                          String isExpired, String docCode, String isAttach, String modifiedOn, int isDownloaded) {
        this.documentID = documentID;
        this.documentType = documentType;
        this.documentName = documentName;
        this.isAttach = isAttach;
        this.modifiedOn = modifiedOn;
        this.isDownloaded = isDownloaded;
    }

    public String getDocumentID() {
        return documentID;
    }

    public String getDocumentType() {
        return documentType;
    }

    public String getDocumentName() {
        return documentName;
    }

    public String getIsAttach() {
        return isAttach;
    }

    public String getModifiedOn() {
        return modifiedOn;
    }

    public int getIsDownloaded() {
        return isDownloaded;
    }
}
