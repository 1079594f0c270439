/*
 * Holds one BibTeX entry's field values as strings and renders them as the cells of one import
 * row. Setters store raw values, and getters return them as they are or join several fields, so
 * the date and relation cells depend on which fields were set.
 */
package org.quamevex.app.itemimport;

/**
 * 自定义Bibtex文献记录格式类。
 * CSV字段与Bibtex字段的对应：
 *  title                  <- title
 *  creator                <- author
 *  date                   <- year + month
 *  relation               <- journal + volume + pages
 *  description:abstract   <- abstract
 *  contributor            <- school
 *  publisher              <- publisher
 *  language               <- language
 *  sys_filename           <- sys_filename
 */
public class BibtexRecord {
    /**
     * Every field starts empty, so an unset field yields "" from its getter and is treated as
     * absent by the length checks below.
     */
    private String title = new String();
    private String author = new String();
    private String year = new String();
    private String month = new String();
    private String journal = new String();
    private String volume = new String();
    private String pages = new String();
    private String desc_abstract = new String();
    private String school = new String();
    private String publisher = new String();
    private String language = new String();
    private String note = new String();
    private String sys_file = new String();

    /**
     * Setter methods for all metadata fields in bibtexrecord. 
     */
    public void setAuthor(String text) {
        this.author = text;
    }

    public void setDesc_abstract(String text) {
        this.desc_abstract = text;
    }

    public void setJournal(String text) {
        this.journal = text;
    }

    public void setLanguage(String text) {
        this.language = text;
    }

    public void setMonth(String text) {
        this.month = text;
    }

    public void setNote(String text) {
        this.note = text;
    }

    public void setPages(String text) {
        this.pages = text;
    }

    public void setPublisher(String text) {
        this.publisher = text;
    }

    public void setSchool(String text) {
        this.school = text;
    }

    public void setSys_file(String text) {
        this.sys_file = text;
    }

    public void setTitle(String text) {
        this.title = text;
    }

    public void setVolume(String text) {
        this.volume = text;
    }

    public void setYear(String text) {
        this.year = text;
    }

    /*************************************
     * Getters returning the fields formatted for CSV output.
     *
    ************************************/
    public String getCSVTitle() {
        return title;
    }

    public String getCSVCreator() {
        // BibTeX separates authors with " and ", so "Smith, J. and Doe, A." becomes "Smith, J.;
        // Doe, A."; an empty author splits to one empty string and gives "".
        String[] creatorArray = author.split(" and ");
        String resultString = new String();
        for (int i = 0; i < creatorArray.length; i++) {
            // The separator goes before every name but the first, so no trailing "; " is left.
            resultString += (i == 0) ? "" : "; ";
            resultString += creatorArray[i];
        }

        return resultString;
    }

    public String getCSVDate() {
        String resultString = new String();
        // Month is used only after a year: "2004" and "jan" give "2004-jan", while a month with no
        // year gives "".
        if (year.length() != 0) {
            resultString += year;
            if (month.length() != 0) {
                resultString += "-" + month;
            }
        }
        return resultString;
    }

    public String getCSVRelation() {
        String resultString = new String();
        // Each part needs the one before it: "Nature", "12" and "1-5" give "Nature 12, 1-5", but
        // pages with no volume are dropped, giving just "Nature".
        if (journal.length() > 0) {
            resultString += journal;
            if (volume.length() > 0) {
                resultString += " " + volume;

                if (pages.length() > 0) {
                    resultString += ", " + pages;
                }
            }
        }
        return resultString;
    }

    public String getCSVDescAbstract() {
        return desc_abstract;
    }

    public String getCSVContributor() {
        return school;
    }

    public String getCSVPublisher() {
        return publisher;
    }

    public String getCSVLanguage() {
        return language;
    }

    public String getCSVNote() {
        return note;
    }

    public String getCSVSysFile() {
        return sys_file;
    }
}
