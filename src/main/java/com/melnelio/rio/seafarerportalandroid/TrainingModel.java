package com.melnelio.rio.seafarerportalandroid;

/**
 * One training row of the list. The schedule is the "from to to" text TrainingFragment builds;
 * code "10107" marks a pending training.
 */
public class TrainingModel {

    private String course;
    private String schedule;
    private String venue;
    private String code;

    public TrainingModel(String course, String status, String schedule, String venue, String code, String name) {
        this.course = course;
        this.schedule = schedule;
        this.venue = venue;
        this.code = code;
    }

    public String getCourse() {
        return course;
    }

    public String getSchedule() {
        return schedule;
    }

    public String getVenue() {
        return venue;
    }

    public String getCode() {
        return code;
    }
}
