/*
 * Holds one map marker's data as a serializable value object: user, display name, coordinates,
 * source, start and end times, sync value and time zone name. It also builds a label string for a
 * marker. The constructor sets every field except coordType, which only setCoordType fills in.
 * Both static getInfoString methods format the same way: a day description or a month/day stamp, a
 * time in the given zone, then an optional stay duration. The second overload also prefixes the
 * source.
 */
package com.obtavo.zainaerne.activity;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class MarkerInfo implements Serializable {

    private String username = null;
    private String positionDisplayname = null;

    private double lat;
    private double lng;	
    private String source;
    private Long startTime;
    private Long endTime;
    private int sync;
    private String timezoneinfo;
    /**
     * Not set by the constructor, so it stays null until setCoordType is called.
     */
    private String coordType;

    public MarkerInfo(String username, String position, double lat, double lng, String source,
                      Long startTime, Long endTime, int sync, String timezoneinfo)
    {
        this.username = username;
        this.positionDisplayname = position;
        this.lat = lat;
        this.lng = lng;
        this.source = source;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sync = sync;
        this.timezoneinfo = timezoneinfo;
    }

    public String getUsername()
    {
        return username;
    }

    public String getCoordType()
    {
        return coordType;
    }

    public void setCoordType(String coordType)
    {
        this.coordType = coordType;
    }

    public double getLat()
    {
        return lat;
    }

    public double getLng()
    {
        return lng;
    }

    public String gettimezone()
    {
        return timezoneinfo;
    }

    public String getSource()
    {
        return source;
    }

    public Long getStartTime()
    {
        return startTime;
    }

    public Long getEndTime()
    {
        return endTime;
    }

    public int getSync()
    {
        return sync;
    }

    public String getDisplayname()
    {
        return positionDisplayname;
    }

    /**
     * Both start and end must be non-null, since start is unboxed for the Timestamp and end for
     * the comparison below. When Util.getDayDescribe returns non-null, only the time of day
     * follows it; otherwise the label carries month and day.
     */
    public static String getInfoString(Long start, Long end, String tz)
    {
        String info;
        String dayDesc = Util.getDayDescribe(start);
        if (dayDesc != null)
        {
            Timestamp localST = new Timestamp(start.longValue());
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            // A null or empty zone name leaves the formatter on the JVM default time zone.
            if (tz != null && !tz.equals(""))
                dateFormat.setTimeZone(TimeZone.getTimeZone(tz));
            info = dayDesc + " " + dateFormat.format(localST);
        }
        else
        {
            Timestamp localST = new Timestamp(start.longValue());
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss");
            if (tz != null && !tz.equals(""))
                dateFormat.setTimeZone(TimeZone.getTimeZone(tz));
            info = dateFormat.format(localST);
        }

        // Stays shorter than one minute add nothing. The long division truncates before Math.floor
        // runs. For example, end-start of 5,400,000 ms gives hours 1 and minutes 90-60=30,
        // appending " 停1小时30分", while exactly two hours appends " 停2小时0分".
        if (end > start)
        {
            int hours = (int)Math.floor((end-start)/1000/60/60);
            int minutes = (int)Math.floor((end-start)/1000/60) - hours*60;
            if (hours > 0)
                info += " 停" + hours + "小时" + minutes + "分";
            else if (minutes > 0)
                info += " 停" + minutes + "分";
        }

        return info;
    }

    /**
     * Builds the same label as the three-argument overload, prefixed with the source and a colon
     * when source is non-null.
     */
    public static String getInfoString(String source, Long start, Long end, String tz)
    {
        String info;
        String srcStr;

        if (source != null)
            srcStr = source + ": ";
        else
            srcStr = "";

        String dayDesc = Util.getDayDescribe(start);
        if (dayDesc != null)
        {
            Timestamp localST = new Timestamp(start.longValue());
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            if (tz != null && !tz.equals(""))
                dateFormat.setTimeZone(TimeZone.getTimeZone(tz));
            info = srcStr + dayDesc + " " + dateFormat.format(localST);
        }
        else
        {
            Timestamp localST = new Timestamp(start.longValue());
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss");
            if (tz != null && !tz.equals(""))
                dateFormat.setTimeZone(TimeZone.getTimeZone(tz));
            info = srcStr + dateFormat.format(localST);
        }

        if (end > start)
        {
            int hours = (int)Math.floor((end-start)/1000/60/60);
            int minutes = (int)Math.floor((end-start)/1000/60) - hours*60;
            if (hours > 0)
                info += " 停" + hours + "小时" + minutes + "分";
            else if (minutes > 0)
                info += " 停" + minutes + "分";
        }

        return info;
    }
}
