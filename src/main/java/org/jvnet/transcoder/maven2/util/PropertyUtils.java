/*
 * Converts between .properties text and a Map. load hands the stream to java.util.Properties.
 * store writes one comment line, then one key=value line per entry, with each key and value passed
 * through escape so that load reads them back unchanged.
 */
package org.jvnet.transcoder.maven2.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Reads and writes the .properties format; unlike java.util.Properties.store, store writes the
 * entries in the map's own iteration order.
 */
public class PropertyUtils
{
    /**
     * Returns the Properties object itself, so the entries come back in Hashtable order rather
     * than file order.
     */
    public static Map load(InputStream in) throws IOException
    {
        Properties properties = new Properties();
        properties.load(in);
        return properties;
    }

    public static void store(Map properties, OutputStream out, String comment) throws IOException
    {
        // ISO-8859-1 is the encoding Properties.load uses for byte streams, although escape
        // already keeps every written char within printable ASCII.
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, "ISO-8859-1"));
        writer.write("#" + comment + "\n");
        for (Iterator i = properties.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            writer.write(escape((String) entry.getKey()) + "=" + escape((String) entry.getValue()) + "\n");
        }
        // The writer is flushed but not closed, so the caller's stream stays open.
        writer.flush();
    }

    private static String escape(String text)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            int control = "\t\n\r\f".indexOf(c);
            if (control >= 0)
            {
                sb.append('\\').append("tnrf".charAt(control));
            }
            else if ("\\ =:#!".indexOf(c) >= 0)
            {
                sb.append('\\').append(c);
            }
            else if (c < 0x20 || c > 0x7e)
            {
                // outside printable ASCII, as a unicode escape
                sb.append(String.format("\\u%04X", (int) c));
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
