package com.melnelio.rio.seafarerportalandroid;

/**
 * One row of ListManagingActivity's pick list: id and title, and for an account holder the
 * relation name and id.
 */
public class ItemData {
    private String id;
    private String title;
    private String relation;
    private String relationId;

    public ItemData(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public ItemData(String id, String title, String relation, String relationId) {
        this.id = id;
        this.title = title;
        this.relation = relation;
        this.relationId = relationId;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getRelation() {
        return relation;
    }

    public String getRelationId() {
        return relationId;
    }
}
