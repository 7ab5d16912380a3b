/*
 * Holds one call-history entry in memory: a sid, the partner, when it was recorded, started and
 * stopped, an int type and an int features value. CallRepository converts it to and from its
 * stored form.
 */
package com.cylevel.youchat.call.history;

import java.util.Date;

public class CallRecord {
    private String sid;
    private String partner;
    private Date date;
    private Date startTime;
    private Date stopTime;
    private int type;
    private int features;

    /**
     * All three dates are separate Date objects for one instant, so changing one never changes the
     * others. type starts at 0, which prints as incoming.
     */
    public CallRecord(String sid, String partner, int features) {
        this.sid = sid;
        this.partner = partner;
        this.date = new Date();
        startTime = new Date(this.date.getTime());
        stopTime = new Date(this.date.getTime());
        this.features = features;
        type = 0;
    }

    /**
     * Only types 0 to 3 have labels; any other value prints as an empty string.
     */
    private String typeName() {
        switch (type) {
            case 0: return "incoming";
            case 1: return "outgoing";
            case 2: return "missed";
            case 3: return "rejected";
        }
        return "";
    }

    public Date getDate() {
        return date;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getFeatures() {
        return features;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getPartner() {
        return partner;
    }

    public void setStopTime(Date stopTime) {
        this.stopTime = stopTime;
    }

    public String getSid() {
        return sid;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getStopTime() {
        return stopTime;
    }

    public int getType() {
        return type;
    }

    /**
     * Compares date with startTime, not start with stop. For example, 10 000 and 10 050 ms differ
     * by 50, giving false. Both dates must be non-null.
     */
    public boolean hasDuration() {
        return Math.abs(getDate().getTime() - getStartTime().getTime()) > 100;
    }

    @Override
    public String toString() {
        // features 0 prints as audio and every other value as video.
        return "sid:" + sid
                + " partner:" + partner
                + " date: " + date
                + " starTime: " + startTime
                + " stopTime:" + stopTime
                + " type:" + typeName()
                + " features: " + (features == 0 ? "audio" : "video");
    }
}
