/*
 * Summary of one job in a job list: id, date, pickup, drop, state flags and number.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class JobItem implements Serializable{
    /**
     * A fixed value keeps Java-serialized instances readable after compatible field changes.
     */
    private static final long serialVersionUID = -5749073464877110816L;

    public UUID jobId;
    public Date jobDate;
    public String pickup;
    public String drop;
    public Boolean cancelled;
    public Boolean active;
    public String number;

}
