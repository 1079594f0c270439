/*
 * Converts a BibTeX file into tab-separated import rows. setBibtexFile parses the reader with the
 * bibtex library and turns each entry into a BibtexRecord held in a list. hasNext and nextCSVLine
 * then walk that list through a shared cursor, and getCSVHeaderLine gives the matching column
 * names. setBibtexFile must run before the walk, and the cursor only moves forward, so each record
 * is emitted once per instance.
 */
package org.quamevex.app.itemimport;

import bibtex.dom.BibtexEntry;
import bibtex.dom.BibtexFile;
import bibtex.dom.BibtexMacroReference;
import bibtex.dom.BibtexString;
import bibtex.parser.BibtexParser;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;

public class BibtexRecords {
    /**
     * Raw list holding only BibtexRecord objects in file order; currentIndex is the index of the
     * next one nextCSVLine returns.
     */
    private ArrayList records = new ArrayList();
    private int currentIndex = 0;

    /**
     * Write a UTF-8 BibTeX file (args[0]) as the tab-separated UTF-8 sheet
     * that csv2DC imports (args[1]).
     */
    public static void main(String[] args) throws Exception {
        BibtexRecords records = new BibtexRecords();
        // The input is decoded as UTF-8, and the output below is written as UTF-8 too.
        records.setBibtexFile(Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(Files.newBufferedWriter(Paths.get(args[1]), StandardCharsets.UTF_8));
        // The header goes first, then one row per record until the cursor reaches the end; an
        // empty or unparsable input yields just the header.
        out.println(records.getCSVHeaderLine());
        while (records.hasNext()) {
            out.println(records.nextCSVLine());
        }
        // Closing flushes the buffered writer; without it the rows may never reach the file.
        out.close();
    }
    
    /**
     * Initialise BibtexFile object and process it.
     * @param br is the file reader handle.
     */
    public void setBibtexFile(BufferedReader br) {
        //read bibtex file;
        BibtexFile bibtexFile = new BibtexFile();
        Object obj;
        BibtexEntry entry;
        BibtexRecord bibrec;

        BibtexParser parser = new BibtexParser(false);

        try {
            // The whole file is parsed before any record is built, so a parse error leaves the
            // list empty; an error while reading fields stops the loop but keeps the records
            // already added.
            parser.parse(bibtexFile, br);

            Iterator it = bibtexFile.getEntries().iterator();

            while (it.hasNext()) {
                obj = it.next();

                // Only BibtexEntry items become records; any other kind of item in the parsed file
                // is skipped.
                if (obj instanceof BibtexEntry) {
                    // getFieldValue gives null for a field the entry lacks, so that setter is
                    // skipped and the record keeps its empty default; a present field that is not
                    // a BibtexString fails the cast and ends the loop through the catch below.
                    bibrec = new BibtexRecord();
                    entry = (BibtexEntry) obj;

                    //fetch values for required metadata fields such as title/year/month.
                    if ((BibtexString) entry.getFieldValue("title") != null) {
                        bibrec.setTitle(((BibtexString) entry.getFieldValue(
                                "title")).getContent());
                    }

                    if ((BibtexString) entry.getFieldValue("author") != null) {
                        bibrec.setAuthor(((BibtexString) entry.getFieldValue(
                                "author")).getContent());
                    }

                    if ((BibtexString) entry.getFieldValue("year") != null) {
                        bibrec.setYear(((BibtexString) entry.getFieldValue(
                                "year")).getContent());
                    }

                    // An unquoted month such as month = jan is a macro reference and is stored by
                    // its key "jan"; a braced or quoted month is stored by its content.
                    Object month = entry.getFieldValue("month");
                    if (month instanceof BibtexMacroReference) {
                        bibrec.setMonth(((BibtexMacroReference) month).getKey());
                    } else if ((BibtexString) entry.getFieldValue("month") != null) {
                        bibrec.setMonth(((BibtexString) entry.getFieldValue(
                                "month")).getContent());
                    }

                    if ((BibtexString) entry.getFieldValue("journal") != null) {
                        bibrec.setJournal(((BibtexString) entry.getFieldValue(
                                "journal")).getContent());
                    }

                    if ((BibtexString) entry.getFieldValue("volume") != null) {
                        bibrec.setVolume(((BibtexString) entry.getFieldValue(
                                "volume")).getContent());
                    }

                    if ((BibtexString) entry.getFieldValue("pages") != null) {
                        bibrec.setPages(((BibtexString) entry.getFieldValue(
                                "pages")).getContent());
                    }

                    if ((BibtexString) entry.getFieldValue("abstract") != null) {
                        bibrec.setDesc_abstract(((BibtexString) entry
                                .getFieldValue("abstract")).getContent());
                    }

                    if ((BibtexString) entry.getFieldValue("school") != null) {
                        bibrec.setSchool(((BibtexString) entry.getFieldValue(
                                "school")).getContent());
                    }

                    if ((BibtexString) entry.getFieldValue("publisher") != null) {
                        bibrec.setPublisher(((BibtexString) entry
                                .getFieldValue("publisher")).getContent());
                    }

                    if ((BibtexString) entry.getFieldValue("language") != null) {
                        bibrec.setLanguage(((BibtexString) entry.getFieldValue(
                                "language")).getContent());
                    }

                    if ((BibtexString) entry.getFieldValue("note") != null) {
                        bibrec.setNote(((BibtexString) entry.getFieldValue(
                                "note")).getContent());
                    }

                    if ((BibtexString) entry.getFieldValue("sys_filename") != null) {
                        bibrec.setSys_file(((BibtexString) entry.getFieldValue(
                                "sys_filename")).getContent());
                    }

                    records.add(bibrec);
                }
            }
        } catch (Exception e) {
            System.err.println("Fatal exception: ");
            e.printStackTrace();
        }
    }

    /**
     * Check the BibtexRecord objects list in this collection
     * @return boolean value if it has more records
     */
    public boolean hasNext() {
        // True while the cursor is below the list size, so an empty list reports false at once.
        if (currentIndex < records.size()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Return a string formatted to the 1st line in CSV files.
     * @return string contents of the first line in CSV files.
     */
    public String getCSVHeaderLine() {
        // Ten columns whose order must match nextCSVLine; "subject" has no BibTeX source and gets
        // an empty cell there.
        String resultString = "title" + 
                                "\t" +
                                "creator" +
                                "\t" +
                                "date" +
                                "\t" +
                                "relation" +
                                "\t" +
                                "description:abstract" +
                                "\t" +
                                "subject" +
                                "\t" +
                                "contributor" +
                                "\t" +
                                "publisher" +
                                "\t" +
                                "language" +
                                "\t" +
                                "sys_filename";
        return resultString;
    }

    /**
     * Fetch next item record from list, format it and return it.
     * 
     * @return String next line of Import CSV file.
     */
    public String nextCSVLine() {
        // The post-increment returns the record at the cursor and then advances it; calling this
        // after hasNext turns false throws IndexOutOfBoundsException.
        BibtexRecord bibrec = (BibtexRecord) records.get(currentIndex++);
        // Cells follow the header order with the subject cell left empty, so a record with only a
        // title gives that title followed by nine tabs.
        String _tmpString = bibrec.getCSVTitle() + 
                            "\t" + 
                            bibrec.getCSVCreator() +
                            "\t" +
                            bibrec.getCSVDate() + 
                            "\t" + 
                            bibrec.getCSVRelation() +
                            "\t" +
                            bibrec.getCSVDescAbstract() +
                            "\t" +                            
                            "" +     // blank field
                            "\t" +
                            bibrec.getCSVContributor() +
                            "\t" +
                            bibrec.getCSVPublisher() +
                            "\t" +
                            bibrec.getCSVLanguage() +
                            "\t" +
                            bibrec.getCSVSysFile();
        return _tmpString;
    }

}
