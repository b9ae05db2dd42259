/*
 * Round-trips a LinkedHashMap through PropertyUtils.store and load. It checks both the exact
 * escaped lines and that every entry survives.
 */
package org.jvnet.transcoder.maven2.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class PropertyUtilsTest
{
    @Test
    public void storeKeepsMapOrderAndEscapesWhatLoadReadsBack() throws Exception
    {
        Map properties = new LinkedHashMap();
        properties.put("z key", " leading space");
        properties.put("a=b:c#d!e", "back\\slash");
        properties.put("line\nbreak", "tab\there\r\f");
        properties.put("#comment", "caf\u00e9 \u20ac");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PropertyUtils.store(properties, out, "");

        String[] lines = out.toString("ISO-8859-1").split("\n");
        assertEquals(Arrays.asList(new String[] {"#", "z\\ key=\\ leading\\ space", "a\\=b\\:c\\#d\\!e=back\\\\slash",
                "line\\nbreak=tab\\there\\r\\f", "\\#comment=caf\\u00E9\\ \\u20AC"}), Arrays.asList(lines));
        // Map equality ignores order, so the Properties returned by load can equal the
        // LinkedHashMap.
        assertEquals(properties, PropertyUtils.load(new ByteArrayInputStream(out.toByteArray())));
    }
}
