package org.quamevex.app.statistics;

import java.util.ArrayList;
import java.util.List;

/**
 * Statistics - Maintains information for a section of the report.
 * Includes information displayed after the heading e.g. "The top 10 items
 * are:", and an array of Stat objects for the section.
 *
 * This class does not retrieve any data. Classes which perform analysis
 * on the log file extends this class and entries are added via the
 * add method.
 */
public class Statistics
{
    private String statName = null;
    private String resultName = null;
    /**
     * Holds Stat objects in the order they were added. Nothing here sorts them.
     */
    private List stats = new ArrayList();
    /**
     * Stored only; this class does not drop stats below the floor.
     */
    private int floor = 0;
    private String explanation = null;
    private String sectionHeader = null;

    Statistics() {

    }

    Statistics(String statName, String resultName) {
        this.statName = statName;
        this.resultName = resultName;
    }

    Statistics(String statName, String resultName, int floor) {
        this.statName = statName;
        this.resultName = resultName;
        this.floor = floor;
    }

    public void add(Stat stat) {
        stats.add(stat);
    }

    public void setStatName(String name) {
        this.statName = name;
    }

    public void setResultName(String name) {
        this.resultName = name;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getExplanation() {
        return this.explanation;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public int getFloor() {
        return this.floor;
    }

    public void setSectionHeader(String header) {
        this.sectionHeader = header;
    }

    public String getSectionHeader() {
        return this.sectionHeader;
    }

    /**
     * Appends the elements in array order. A null array throws, and null elements are added as
     * they are.
     */
    public void add(Stat[] stats) {
        for (int i=0; i < stats.length; i++) {
            this.stats.add(stats[i]);
        }
    }

    /**
     * Returns a new array each call, sized to the list, so toArray fills it in place. The Stat
     * objects themselves are shared.
     */
    public Stat[] getStats() {
        Stat[] myStats = new Stat[this.stats.size()];
        myStats=(Stat[]) this.stats.toArray(myStats);
        return myStats;
    }

    public String getStatName() {
        return this.statName;
    }

    public String getResultName() {
        return this.resultName;
    }
}
