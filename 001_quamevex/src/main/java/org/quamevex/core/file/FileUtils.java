package org.quamevex.core.file;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads whole text files in the encoding they are written in.
 */
public class FileUtils
{
    /**
     * @return the text of the file, read in its encoding
     */
    public static String readFile(String path) throws IOException
    {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // A leading UTF-8 byte order mark stays in the text as U+FEFF; Utils.removeBOM drops it.
        return new String(bytes, getEncoding(bytes));
    }

    /**
     * @return UTF-8 or UTF-16 when the file starts with that byte order mark or
     *         (UTF-8) decodes cleanly, else the platform's encoding
     */
    public static String getEncoding(String path) throws IOException
    {
        return getEncoding(Files.readAllBytes(new File(path).toPath()));
    }

    /** The encoding of a file's bytes, as getEncoding(String) tells it */
    private static String getEncoding(byte[] bytes)
    {
        // FE FF and FF FE are the two UTF-16 byte order marks; the "UTF-16" charset reads either
        // order and drops the mark.
        if (bytes.length >= 2 && ((bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF)
                || (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE)))
        {
            return "UTF-16";
        }
        try
        {
            // The decoding is only a test. A new decoder throws on malformed input rather than
            // replacing it. An empty file decodes cleanly and counts as UTF-8.
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
            return "UTF-8";
        }
        catch (CharacterCodingException e)
        {
            return Charset.defaultCharset().name();
        }
    }
}
