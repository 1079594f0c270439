/*
 * Holds one line of usage data as values fixed by the package-private constructor, plus date-range
 * and exact-match tests for filtering lines.
 */
package org.quamevex.app.statistics;

import java.util.Date;

/**
 * LogLine - A simple class to represent a line of usage data.
 */
public class LogLine
{
    private Date   date    = null;
    private String level   = null;
    private String user    = null;
    private String action  = null;
    private String params  = null;
    private String ip = null;
    private String session = null;

    /**
     * The argument order puts session before ip, unlike the field order, so callers must pass them
     * in this order.
     */
    LogLine(Date date, String level, String user, String session, String ip, String action, String params) {
        this.date = date;
        this.level=level;
        this.user=user;
        this.session=session;
        this.ip = ip;
        this.action=action;
        this.params=params;        
    }

    public Date getDate() {
        return date;
    }

    public String getIP() {
        return ip;
    }

    public String getSession() {
        return session;
    }

    public String getLevel() {
        return level;
    }

    public String getUser() {
        return user;
    }

    public String getAction() {
        return action;
    }

    public String getParams() {
        return params;
    }

    /**
     * True when this line's date is on or before the given date: a line at 10:00 gives true for
     * 10:00 or 11:00 and false for 09:00. A null argument gives false.
     */
    public boolean beforeDate(Date date) {
        if (date != null) {
            if (date.compareTo(getDate()) >= 0) {
                return true;
            } else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * True when this line's date is on or after the given date: a line at 10:00 gives true for
     * 09:00 or 10:00 and false for 11:00. A null argument gives false.
     */
    public boolean afterDate(Date date) {
        if (date != null) {
            if (date.compareTo(getDate()) <= 0) {
                return true;
            } else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Uses String.equals, so the match is case-sensitive and a null argument gives false.
     */
    public boolean isLevel(String level) {
        if (getLevel().equals(level)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isAction(String action) {
        if (getAction().equals(action)) {
            return true;
        } else {
            return false;
        }
    }
}
