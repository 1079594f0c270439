/*
 * Holds one labelled count for a report listing, with an optional reference and units, and orders
 * instances by count from largest to smallest.
 */
package org.quamevex.app.statistics;

/**
 * Stat - Maintains information for one line in a statistics listing.
 */
public class Stat implements Comparable
{
    private String key = null;
    private int value = 0;
    private String reference = null;
    private String units = null;

    /**
     * Only key and reference can change later; the value has no setter.
     */
    Stat(String key, int value) {
        this.key = key;
        this.value = value;
    }

    Stat(String key, int value, String reference) {
        this.key = key;
        this.value = value;
        this.reference=reference;
    }

    public void setUnits(String unit) {
        this.units=unit;
    }

    public String getUnits() {
        return this.units;
    }

    public int getValue() {
        return this.value;
    }

    public String getKey() {
        return this.key;
    }

    public String getReference() {
        return this.reference;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * Compares the other stat's value to this one, so sorting puts larger values first: this=5 and
     * other=3 gives -1, placing this first. Passing a non-Stat throws ClassCastException.
     */
    public int compareTo(Object o) {
        int objectValue=((Stat)o).getValue();

        if (objectValue<this.getValue()) {
            return -1;

        } else if (objectValue==this.getValue()) {
            return 0;

        } else if (objectValue>this.getValue()) {
            return 1;
        }
        return 0;
    }
}
