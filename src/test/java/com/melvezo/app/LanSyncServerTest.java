/*
 * Drives LanSyncServer end to end over raw sockets, both through Main and directly. It covers code
 * checks, the single download, probe and error answers, and shutdown. Each request opens a fresh
 * connection, sends a request line and a Host header, and reads until the server closes. Ports and
 * expiry times are pulled out of start()'s JSON with regexes. The helpers rely on ISO-8859-1 to
 * keep string indexes equal to byte offsets.
 */
package com.melvezo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;

public class LanSyncServerTest {

    @Test
    public void mainSharesArchiveForOneDownloadWithTheRightCode() throws Exception {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            zip.putNextEntry(new ZipEntry("a.txt"));
            zip.write("first".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("b.txt"));
            zip.write("second".getBytes(StandardCharsets.UTF_8));
        }
        Path file = Files.createTempFile("share", ".zip");
        Files.write(file, zipBytes.toByteArray());
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // An empty stdin keeps available() at 0, so Main's loop can only end when the server stops
        // running by itself.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        Thread main = new Thread(() -> {
            try {
                Main.main(new String[] {file.toString(), "4321"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            main.start();
            long deadline = System.currentTimeMillis() + 5000;
            while (!printed.toString("UTF-8").contains("\n") && System.currentTimeMillis() < deadline) Thread.sleep(20);
            String json = printed.toString("UTF-8");
            assertTrue(json, json.startsWith("{\"ok\":true,\"ip\":"));
            assertTrue(json, json.contains("\"url\":\"http://"));
            int port = port(json);

            assertTrue(text(request(port, "GET /sync?code=wrong HTTP/1.1")).startsWith("HTTP/1.1 403 "));
            assertTrue(text(request(port, "GET /sync HTTP/1.1")).startsWith("HTTP/1.1 403 "));
            // A wrong or missing code is answered with 403 but must leave the share running, so
            // Main is still looping.
            assertTrue(main.isAlive());

            byte[] response = request(port, "GET /sync?code=4321 HTTP/1.1");
            String head = text(response);
            assertTrue(head, head.startsWith("HTTP/1.1 200 "));
            assertTrue(head, head.contains("Content-Type: application/zip\r\n"));
            assertTrue(head, head.contains("Content-Disposition: attachment;"));
            // The body must equal the archive byte for byte, which checks that nothing is
            // re-encoded on the way out.
            assertArrayEquals(zipBytes.toByteArray(), body(response));
            // After the one successful download the server stops on its own, so Main's polling
            // loop exits and the thread ends.
            main.join(5000);
            assertFalse(main.isAlive());
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
            Files.delete(file);
        }
    }

    @Test
    public void serverWithoutCodeServesAnyone() throws Exception {
        byte[] zip = {1, 2, 3};
        LanSyncServer server = new LanSyncServer(zip, null);
        int port = port(server.start());
        try {
            byte[] response = request(port, "GET /sync HTTP/1.1");
            assertTrue(text(response).startsWith("HTTP/1.1 200 "));
            assertArrayEquals(zip, body(response));
        } finally {
            server.stop();
        }
    }

    @Test
    public void probesAndErrorAnswersLeaveTheShareRunning() throws Exception {
        LanSyncServer server = new LanSyncServer(new byte[] {1}, "c");
        String json = server.start();
        int port = port(json);
        // Probes must report the same expiresAt that start() returned.
        String expiresAt = find(json, "\"expiresAt\":(\\d+)");
        try {
            for (String path : new String[] {"/", "/info"}) {
                String response = text(request(port, "GET " + path + " HTTP/1.1"));
                assertTrue(response, response.startsWith("HTTP/1.1 200 "));
                assertTrue(response, response.contains("Content-Type: application/json\r\n"));
                assertTrue(response, response.endsWith("{\"ok\":true,\"expiresAt\":" + expiresAt + "}"));
            }
            String options = text(request(port, "OPTIONS /sync HTTP/1.1"));
            assertTrue(options, options.startsWith("HTTP/1.1 204 "));
            assertTrue(options, options.contains("Access-Control-Allow-Origin: *\r\n"));
            assertTrue(text(request(port, "POST /sync HTTP/1.1")).startsWith("HTTP/1.1 405 "));
            assertTrue(text(request(port, "GET /nope HTTP/1.1")).startsWith("HTTP/1.1 404 "));
            // A request line that cannot be parsed gets 400 rather than a dropped connection, and
            // the server keeps running.
            assertTrue(text(request(port, "garbage")).startsWith("HTTP/1.1 400 "));
            assertTrue(server.isRunning());
        } finally {
            server.stop();
        }
    }

    @Test
    public void stopEndsTheShare() throws Exception {
        LanSyncServer server = new LanSyncServer(new byte[] {1}, "c");
        int port = port(server.start());
        assertTrue(server.isRunning());
        server.stop();
        assertFalse(server.isRunning());
        // close() takes effect once the accepting thread wakes, so a connect may still land just after stop()
        long deadline = System.currentTimeMillis() + 2000;
        while (true) {
            try (Socket socket = new Socket("localhost", port)) {
                // A connect that still succeeds is tolerated until the deadline, then the test
                // fails.
                if (System.currentTimeMillis() > deadline) fail("port " + port + " still accepts");
                Thread.sleep(50);
            } catch (ConnectException expected) {
                return;
            }
        }
    }

    private static int port(String json) {
        return Integer.parseInt(find(json, "\"port\":(\\d+)"));
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // If the pattern is absent, the assertion fails with the whole text as its message.
        assertTrue(text, matcher.find());
        return matcher.group(1);
    }

    private static byte[] request(int port, String requestLine) throws IOException {
        try (Socket socket = new Socket("localhost", port)) {
            // The 5 s read timeout makes a server that never closes the connection fail the test
            // instead of hanging it.
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write((requestLine + "\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // readAllBytes returns only when the server closes its side, so the whole response,
            // head and body, comes back at once.
            return socket.getInputStream().readAllBytes();
        }
    }

    private static String text(byte[] response) {
        // ISO-8859-1 maps each byte to exactly one char, so binary bodies survive and char indexes
        // equal byte offsets.
        return new String(response, StandardCharsets.ISO_8859_1);
    }

    private static byte[] body(byte[] response) {
        // The body begins after the first blank line; adding 4 skips the CRLF CRLF itself, e.g. a
        // head ending at index 100 gives a body starting at 104.
        int start = text(response).indexOf("\r\n\r\n") + 4;
        return Arrays.copyOfRange(response, start, response.length);
    }
}
