package com.melnelio.rio.seafarerportalandroid;

/**
 * One attachment row of ExpenseAttachmentAdapter: its id, file name, local path and doctype
 * ("PDF", "DOC", "EXL", "IMG" or another code for a plain file).
 */
public class ExpenseAttachmentModel {

    private Integer id;
    private String fileName;
    private String fileUrl;
    private String doctype;

    public ExpenseAttachmentModel(Integer id, String fileName, String fileUrl, String doctype) {
        this.id = id;
        this.fileName = fileName;
        this.fileUrl = fileUrl;
        this.doctype = doctype;
    }

    public Integer getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getDoctype() {
        return doctype;
    }
}
