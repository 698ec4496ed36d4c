package com.melnelio.rio.seafarerportalandroid;

/**
 * One master row (e.g. a document type tab): its name and code.
 */
public class MasterModel {

    private String name;
    private String code;

    public MasterModel(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
