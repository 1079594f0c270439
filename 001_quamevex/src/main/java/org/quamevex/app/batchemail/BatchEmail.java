package org.quamevex.app.batchemail;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Reads the data files of the batch e-mail certification (UTF-8 text, one
 * record a line, fields separated by tabs; empty lines are skipped):
 * <ul>
 * <li>item to journal: item id, journal id</li>
 * <li>journals: journal id, journal name, publisher id</li>
 * <li>publisher descriptions: publisher id, publisher name, type name,
 * description; a publisher has one line for each of its descriptions</li>
 * </ul>
 */
public class BatchEmail
{
    /**
     * Read the journal of each item.
     *
     * @param file
     *            the item to journal file
     * @return journal id by item id
     */
    public static Hashtable<String, String> getItem2JournalHashMap(String file)
            throws IOException
    {
        Hashtable<String, String> item2Journal = new Hashtable<String, String>();
        // Every non-empty line needs both fields; a line without a tab makes fields[1] throw
        // ArrayIndexOutOfBoundsException.
        for (String[] fields : readLines(file, 2))
        {
            // When an item id appears twice, the later line's journal id replaces the earlier one.
            item2Journal.put(fields[0], fields[1]);
        }
        return item2Journal;
    }

    /**
     * Read the journals.
     *
     * @param file
     *            the journals file
     * @return the journals by journal id
     */
    public static Hashtable<String, Journal> getJournalId2JournalHashtable(
            String file) throws IOException
    {
        Hashtable<String, Journal> journals = new Hashtable<String, Journal>();
        for (String[] fields : readLines(file, 3))
        {
            // When a journal id appears twice, the later line wins.
            journals.put(fields[0], new Journal(fields[1], fields[2]));
        }
        return journals;
    }

    /**
     * Read the publishers with their descriptions.
     *
     * @param file
     *            the publisher descriptions file
     * @return the publishers by publisher id
     */
    public static Hashtable<String, Publisher> getPublisherId2Publisher(
            String file) throws IOException
    {
        Hashtable<String, Publisher> publishers = new Hashtable<String, Publisher>();
        for (String[] fields : readLines(file, 4))
        {
            // Only the first line of a publisher id sets its name; names on its later lines are
            // ignored.
            Publisher publisher = publishers.get(fields[0]);
            if (publisher == null)
            {
                publisher = new Publisher(fields[1]);
                publishers.put(fields[0], publisher);
            }
            // Every line adds one description, so a publisher's descriptions keep file order.
            publisher.descs.add(new PublisherDescription(fields[2], fields[3]));
        }
        return publishers;
    }

    /** The trimmed tab-separated fields of the non-empty lines of a file */
    private static List<String[]> readLines(String file, int fieldCount)
            throws IOException
    {
        List<String[]> lines = new ArrayList<String[]>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), "UTF-8"));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Lines of only whitespace count as empty and are skipped.
                if (line.trim().length() == 0)
                {
                    continue;
                }
                // The limit keeps any extra tabs in the last field: "a\tb\tc" with 2 gives ["a",
                // "b\tc"]. Trailing empty fields are kept too: "a\t" gives ["a", ""].
                String[] fields = line.split("\t", fieldCount);
                for (int i = 0; i < fields.length; i++)
                {
                    fields[i] = fields[i].trim();
                }
                lines.add(fields);
            }
        }
        finally
        {
            // The file is closed even when reading throws.
            reader.close();
        }
        return lines;
    }

    /**
     * A journal and its publisher.
     */
    public static class Journal
    {
        private String journalName;

        private String publisherId;

        Journal(String journalName, String publisherId)
        {
            this.journalName = journalName;
            this.publisherId = publisherId;
        }

        /**
         * @return the name of the journal
         */
        public String getJournalName()
        {
            return journalName;
        }

        /**
         * @return the id of the journal's publisher
         */
        public String getPublisherId()
        {
            return publisherId;
        }
    }

    /**
     * A publisher and the descriptions of its rules.
     */
    public static class Publisher
    {
        private String publisherName;

        private List<PublisherDescription> descs = new ArrayList<PublisherDescription>();

        Publisher(String publisherName)
        {
            this.publisherName = publisherName;
        }

        /**
         * @return the name of the publisher
         */
        public String getPublisherName()
        {
            return publisherName;
        }

        /**
         * @return the descriptions (PublisherDescription), in file order
         */
        public List getDescs()
        {
            // This is the list the reader fills, not a copy.
            return descs;
        }
    }

    /**
     * One rule of a publisher: its type and what it says.
     */
    public static class PublisherDescription
    {
        private String typeName;

        private String description;

        PublisherDescription(String typeName, String description)
        {
            this.typeName = typeName;
            this.description = description;
        }

        /**
         * @return the type of the rule
         */
        public String getTypeName()
        {
            return typeName;
        }

        /**
         * @return the text of the rule
         */
        public String getDescription()
        {
            return description;
        }
    }
}
