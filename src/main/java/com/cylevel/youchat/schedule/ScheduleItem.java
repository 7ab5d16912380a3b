/*
 * Realm model for a schedule entry with a title, a body, a repeat count, a priority, and start,
 * due and end dates. Accessors read and write fields directly with no checks, so nothing enforces
 * date order or a non-negative repeatCount.
 */
package com.cylevel.youchat.schedule;

import io.realm.RealmObject;

import java.util.Date;

public class ScheduleItem extends RealmObject{
    private String title;
    private String body;

    private int repeatCount;

    private Date startDate;
    private Date dueDate;
    private Date endDate;

    private int priority;

    /**
     * Realm needs a public no-argument constructor to build instances when reading.
     */
    public ScheduleItem() {
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getPriority() {
        return priority;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }
}
