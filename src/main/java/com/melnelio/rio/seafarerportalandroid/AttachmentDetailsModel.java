/*
 * Holds one attachment's six string fields, which are set once in the constructor and only read
 * back through getters. An instance can pass between screens as a Parcelable, through CREATOR and
 * writeToParcel, or through Java serialization, since every field is a String.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One stored attachment of a document (a row of AttachmentDetailsEntity): the document's ID, the
 * attachment's id, its shown and stored file names, its modified time and the document type.
 */
public class AttachmentDetailsModel implements Parcelable, Serializable {

    private String fileID, attachmentId, fileName, hiddenFileName, modifiedOn, attType;

    public AttachmentDetailsModel(String fileID, String attachmentId, String fileName, String hiddenFileName,
                                  String modifiedOn, String attType) {
        this.fileID = fileID;
        this.attachmentId = attachmentId;
        this.fileName = fileName;
        this.hiddenFileName = hiddenFileName;
        this.modifiedOn = modifiedOn;
        this.attType = attType;
    }

    /**
     * Reads the six strings in exactly the order writeToParcel writes them. Adding or moving a
     * field means changing both methods together, or values land in the wrong fields.
     */
    protected AttachmentDetailsModel(Parcel in) {
        fileID = in.readString();
        attachmentId = in.readString();
        fileName = in.readString();
        hiddenFileName = in.readString();
        modifiedOn = in.readString();
        attType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileID);
        dest.writeString(attachmentId);
        dest.writeString(fileName);
        dest.writeString(hiddenFileName);
        dest.writeString(modifiedOn);
        dest.writeString(attType);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to allocate typed arrays of them.
     */
    public static final Creator<AttachmentDetailsModel> CREATOR = new Creator<AttachmentDetailsModel>() {
        @Override
        public AttachmentDetailsModel createFromParcel(Parcel in) {
            return new AttachmentDetailsModel(in);
        }

        @Override
        public AttachmentDetailsModel[] newArray(int size) {
            return new AttachmentDetailsModel[size];
        }
    };

    public String getFileID() {
        return fileID;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getHiddenFileName() {
        return hiddenFileName;
    }

    public String getModifiedOn() {
        return modifiedOn;
    }

    public String getAttType() {
        return attType;
    }
}
