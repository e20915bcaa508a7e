/*
 * Integration tests that start a local server binary once per class and stop it after all tests.
 * The binary is started with port 0 and accepts user demo with password secret. Each test builds
 * its own client through the helpers and checks connection, sign-in, the request and answer cycle,
 * row ranges and error reporting.
 */
package com.jalvirex.tbascli;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import org.junit.*;

public class TBASClientTest {
    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new ProcessBuilder("target/tbas-server", "0", "demo", "secret").start();
        // The server must print its port as its first output line, and readLine blocks until it
        // does.
        port = Integer.parseInt(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static TBASClient client(int toPort) {
        TBASClient client = new TBASClient();
        client.setConnect("localhost", toPort);
        return client;
    }

    // Connected, with field n and these values in its request
    private static TBASClient request(String... values) {
        TBASClient client = client(port);
        // Failing here fails whichever test asked for the request.
        assertTrue(client.connect());
        client.addField("n");
        for (String value : values)
            client.addValue(value);
        return client;
    }

    @Test
    public void handleOpensAndCloses() {
        TBASClient client = new TBASClient();
        assertTrue(client.getVersion() > 0);
        client.close();
        // A second close is tolerated, but afterwards any call throws with the message checked
        // below.
        client.close();
        assertEquals("TBASClient Handle is NULL", assertThrows(RuntimeException.class, client::getVersion).getMessage());
    }

    @Test
    public void connectsSignsInAndDisconnects() {
        TBASClient client = client(port);
        assertTrue(client.connect());
        assertTrue(client.disConnect());
        // With no connection left, disconnecting again reports false, as it does after a refused
        // sign-in.
        assertFalse(client.disConnect());
        assertTrue(client.connectx("demo", "secret"));
        assertFalse(client.connectx("demo", "wrong"));
        assertTrue(client.getErrorNo() != 0 && client.getErrorMsg().contains("refused"));
        assertFalse(client.disConnect());
    }

    @Test
    public void callsAndWalksTheAnswer() {
        TBASClient client = request("Zürich", "a b");
        client.setHead(0, 7);
        client.setSenderId(42);
        client.setKey("k");
        assertTrue(client.callServer());
        assertEquals(42, client.getSenderId());
        // Dataset 0 echoes the header, holding func_no from setHead and key from setKey, and
        // dataset 1, named "data", holds one row per value sent.
        assertEquals(2, client.getDataSetCount());
        assertEquals("7", client.fieldByName("func_no"));
        assertEquals("k", client.fieldByName("key"));

        assertEquals(0, client.setCurDataSet(1));
        assertEquals("data", client.getDataSetName());
        assertEquals("n", client.getFieldName(0));
        // An index past the last field yields null instead of throwing.
        assertNull(client.getFieldName(1));
        String rows = "";
        for (boolean more = client.moveBegin(); more; more = client.next())
            rows += client.fieldByName("n") + ";";
        assertEquals("Zürich;a b;", rows);
        assertTrue(client.move(0));
        // The length is counted in bytes: the 6 characters of "Zürich" take 7 bytes in UTF-8,
        // because ü takes two.
        assertEquals(7, client.fieldLenByName("n"));
        assertEquals(-1, client.fieldLenByName("none"));
        assertNull(client.fieldByName("none"));
        assertFalse(client.move(2));
        assertNotEquals(0, client.setCurDataSet(2));

        // After freePack the next call sends no values, so dataset 1 comes back without fields.
        client.freePack();
        assertEquals(0, client.getDataSetCount());
        assertTrue(client.callServer());
        client.setCurDataSet(1);
        assertEquals(0, client.getFieldCount());
    }

    @Test
    public void rangeCutsTheRows() {
        TBASClient client = request("0", "1", "2", "3");
        // The range starts at row index 1 and keeps 2 rows, so of the values 0 to 3 only "1" and
        // "2" remain.
        client.setRange(1, 2);
        assertTrue(client.callServer());
        client.setCurDataSet(1);
        assertEquals(2, client.getRecordCount());
        assertEquals("1", client.fieldByName("n"));
    }

    @Test
    public void failsOnNoAnswerNoConnectionAndARefusedPort() throws IOException {
        // A loopback socket that accepts the connection but never answers makes the receive time
        // out after 200 ms.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        TBASClient client = client(silent.getLocalPort());
        client.setRecvTimeout(200);
        assertEquals(200, client.getRecvTimeout());
        assertTrue(client.connect());
        assertFalse(client.callServer());
        assertEquals("receive timed out", client.getErrorMsg());
        // The timeout also drops the connection.
        assertFalse(client.callServer());
        assertEquals("not connected to the server", client.getErrorMsg());
        // With the socket closed, nothing listens on that port, so the next connect is refused.
        silent.close();
        assertFalse(client.connect());
        assertEquals("Connection refused", client.getErrorMsg());
    }
}
