/*
 * Checks that the database actions keep each collection's keys apart, and that writes and deletes
 * are still in effect after the store is opened again.
 */
package com.welradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class DatabaseTest extends AppTest {

    private void write(String collection, String key, String value) throws Exception {
        assertTrue(call("databaseWrite", new JSONObject().put("collection", collection).put("key", key).put("value", value).toString()).getBoolean("success"));
    }

    @Test
    public void collectionsKeepTheirValuesAcrossRestarts() throws Exception {
        write("notes", "a", "1");
        // A value containing '=' is read back exactly as written.
        write("notes", "b", "2=two");
        // Key "a" in another collection must survive the deletion of notes' "a".
        write("other", "a", "elsewhere");
        assertTrue(call("databaseDeleteKeys", "{\"collection\":\"notes\",\"keys\":[\"a\"]}").getBoolean("success"));

        // Running App.onCreate again reopens the store in the same process, so the reads below see
        // only what the store kept.
        App.instance.onCreate(); // the store opens again, as in a new process
        // A deleted or missing key reads back as an empty payload rather than as a failure.
        assertEquals("", call("databaseRead", "{\"collection\":\"notes\",\"key\":\"a\"}").getString("payload"));
        assertEquals("2=two", call("databaseRead", "{\"collection\":\"notes\",\"key\":\"b\"}").getString("payload"));
        assertEquals("[\"b\"]", call("databaseReadKeys", "{\"collection\":\"notes\"}").getJSONArray("payload").toString());
        assertEquals("{\"b\":\"2=two\"}", call("databaseReadAll", "{\"collection\":\"notes\"}").getJSONObject("payload").toString());
        assertEquals("elsewhere", call("databaseRead", "{\"collection\":\"other\",\"key\":\"a\"}").getString("payload"));
    }
}
