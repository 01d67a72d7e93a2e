/*
 * Video file search criteria: a date, a start and end time of day, and a channel number.
 */
package com.galravio.bysk.bean;

public class Search {
    /**
     * yyyy-MM-dd
     */
    public String time;
    /**
     * HH:mm
     */
    public String startTime;
    public String endTime;
    public int ChannelSelection;
}
