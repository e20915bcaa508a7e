package com.jalvirex.tbascli;

import static org.junit.Assert.*;

import org.junit.Test;

public class TBASClientTest {
    @Test
    public void handleOpensAndCloses() {
        TBASClient client = new TBASClient();
        assertTrue(client.getVersion() > 0);
        client.close();
        client.close();
        try {
            client.getVersion();
            fail("a closed client must not reach native code");
        } catch (RuntimeException e) {
            assertEquals("TBASClient Handle is NULL", e.getMessage());
        }
    }
}
