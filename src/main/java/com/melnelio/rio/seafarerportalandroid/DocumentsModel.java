/*
 * Carries one document record, mostly as strings, between storage, the screens and the server.
 * Values come in through the 24-argument constructor or from a Parcel and are read through
 * getters. operation is the only field with a setter, and that setter is the only place dirty
 * becomes true. Parcelling writes 24 strings and one int in a fixed order, with operation last,
 * and dirty is never among the written values.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the Documents table. isDirty() tells whether a setter changed the model since it was
 * made (a model read back from a Parcel starts clean).
 */
public class DocumentsModel implements Parcelable {

    /**
     * Twenty-four string fields; the full constructor sets all of them except operation, which
     * therefore starts null.
     */
    private String id, docID, docType, documentName, documentNo, issueDate, expiryDate, download,
            isExpired, flag, modifiedOn, country, fileUrl, verifiedBy, verifiedByDate, nationalDoc,
            remarks, isAttach, issuePlace, docTypeId, countryId, isDirect, isOnBoard, operation;
    /**
     * The only int field; it is parcelled with writeInt, between country and fileUrl.
     */
    private int isDownloaded;
    /**
     * Only setOperation sets this, and only on a real change; nothing in this class sets it back
     * to false, so once true it stays true for this instance.
     */
    private boolean dirty;

    /**
     * Leaves every string null, isDownloaded at 0 and dirty false.
     */
    public DocumentsModel() {
    }

    public DocumentsModel(String id, String docID, String docType, String documentName, String documentNo,
                          String issueDate, String expiryDate, String download, String isExpired, String flag,
                          String modifiedOn, String country, int isDownloaded, String fileUrl, String verifiedBy,
                          String verifiedByDate, String nationalDoc, String remarks, String isAttach,
                          String issuePlace, String docTypeId, String countryId, String isDirect, String isOnBoard) {
        this.id = id;
        this.docID = docID;
        this.docType = docType;
        this.documentName = documentName;
        this.documentNo = documentNo;
        this.issueDate = issueDate;
        this.expiryDate = expiryDate;
        this.download = download;
        this.isExpired = isExpired;
        this.flag = flag;
        this.modifiedOn = modifiedOn;
        this.country = country;
        this.isDownloaded = isDownloaded;
        this.fileUrl = fileUrl;
        this.verifiedBy = verifiedBy;
        this.verifiedByDate = verifiedByDate;
        this.nationalDoc = nationalDoc;
        this.remarks = remarks;
        this.isAttach = isAttach;
        this.issuePlace = issuePlace;
        this.docTypeId = docTypeId;
        this.countryId = countryId;
        this.isDirect = isDirect;
        this.isOnBoard = isOnBoard;
    }

    /**
     * Must read the same 25 values in the same order writeToParcel writes them: twelve strings,
     * the isDownloaded int, then twelve more strings ending with operation. Any mismatch shifts
     * every later value into the wrong field.
     */
    protected DocumentsModel(Parcel in) {
        id = in.readString();
        docID = in.readString();
        docType = in.readString();
        documentName = in.readString();
        documentNo = in.readString();
        issueDate = in.readString();
        expiryDate = in.readString();
        download = in.readString();
        isExpired = in.readString();
        flag = in.readString();
        modifiedOn = in.readString();
        country = in.readString();
        isDownloaded = in.readInt();
        fileUrl = in.readString();
        verifiedBy = in.readString();
        verifiedByDate = in.readString();
        nationalDoc = in.readString();
        remarks = in.readString();
        isAttach = in.readString();
        issuePlace = in.readString();
        docTypeId = in.readString();
        countryId = in.readString();
        isDirect = in.readString();
        isOnBoard = in.readString();
        operation = in.readString();
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them; dirty is not written, and
     * describeContents returns 0 because no file descriptors are included.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(docID);
        dest.writeString(docType);
        dest.writeString(documentName);
        dest.writeString(documentNo);
        dest.writeString(issueDate);
        dest.writeString(expiryDate);
        dest.writeString(download);
        dest.writeString(isExpired);
        dest.writeString(flag);
        dest.writeString(modifiedOn);
        dest.writeString(country);
        dest.writeInt(isDownloaded);
        dest.writeString(fileUrl);
        dest.writeString(verifiedBy);
        dest.writeString(verifiedByDate);
        dest.writeString(nationalDoc);
        dest.writeString(remarks);
        dest.writeString(isAttach);
        dest.writeString(issuePlace);
        dest.writeString(docTypeId);
        dest.writeString(countryId);
        dest.writeString(isDirect);
        dest.writeString(isOnBoard);
        dest.writeString(operation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild DocumentsModel instances from a Parcel and to allocate arrays
     * of them.
     */
    public static final Creator<DocumentsModel> CREATOR = new Creator<DocumentsModel>() {
        @Override
        public DocumentsModel createFromParcel(Parcel in) {
            return new DocumentsModel(in);
        }

        @Override
        public DocumentsModel[] newArray(int size) {
            return new DocumentsModel[size];
        }
    };

    public boolean isDirty() {
        return dirty;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        // The comparison is null-safe. Null to null, or equal strings, leaves dirty as it was, and
        // any other change sets it. With operation null, setOperation("A") marks the model dirty,
        // and a second setOperation("A") changes nothing.
        if (this.operation == null ? operation != null : !this.operation.equals(operation)) {
            dirty = true;
        }
        this.operation = operation;
    }

    public String getId() {
        return id;
    }

    public String getDocID() {
        return docID;
    }

    public String getDocType() {
        return docType;
    }

    public String getDocumentName() {
        return documentName;
    }

    public String getDocumentNo() {
        return documentNo;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getIsExpired() {
        return isExpired;
    }

    public String getModifiedOn() {
        return modifiedOn;
    }

    public String getCountry() {
        return country;
    }

    public String getNationalDoc() {
        return nationalDoc;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getIsAttach() {
        return isAttach;
    }

    public String getIssuePlace() {
        return issuePlace;
    }

    public String getDocTypeId() {
        return docTypeId;
    }

    public String getCountryId() {
        return countryId;
    }

    public String getIsDirect() {
        return isDirect;
    }

    public String getIsOnBoard() {
        return isOnBoard;
    }
}
