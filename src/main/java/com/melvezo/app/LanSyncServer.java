/*
 * Serves one in-memory zip archive over plain HTTP on the local network for a limited time. start
 * binds a free port, picks a site-local IPv4 address, launches a daemon thread running loop, and
 * returns a JSON description with the URL and expiry. loop accepts connections one at a time until
 * stopped or expired, passing each to handle, which reads the request line and routes to /sync, /
 * or /info. A successful /sync serves the archive and then calls stop. The volatile running flag
 * is shared between callers and the accept thread.
 */
package com.melvezo.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

final class LanSyncServer {
    /**
     * Five minutes (5 * 60 * 1000 = 300000 ms), counted from construction rather than from start,
     * so restarting does not extend the deadline.
     */
    static final long TTL_MS = 5 * 60 * 1000L;

    private final byte[] zip;
    private final String code;
    private final long expiresAt;
    private ServerSocket server;
    private Thread thread;
    /**
     * Volatile because callers write it under the lock while the accept thread reads it without
     * one.
     */
    private volatile boolean running;

    LanSyncServer(byte[] zip, String code) {
        this.zip = zip;
        this.code = code == null ? "" : code;
        this.expiresAt = System.currentTimeMillis() + TTL_MS;
    }

    synchronized String start() throws IOException {
        Thread previous = thread;
        stop();
        try {
            while (previous != null && previous.isAlive()) wait(100);
        } catch (InterruptedException e) {
            // Turns an interrupt into an IOException so callers handle only that type.
            throw new InterruptedIOException();
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        // Port 0 lets the system choose a free port, read back later with getLocalPort.
        server.bind(new InetSocketAddress(0));
        // The one-second accept timeout lets loop recheck running and the expiry at least once a
        // second.
        server.setSoTimeout(1000);
        running = true;
        String ip = findLanAddress();
        String url = "http://" + ip + ":" + server.getLocalPort();
        thread = new Thread(this::loop, "melvezo-lan-sync");
        thread.setDaemon(true);
        thread.start();
        return "{\"ok\":true,\"ip\":" + quote(ip) + ",\"port\":" + server.getLocalPort() + ",\"url\":" + quote(url) + ",\"expiresAt\":" + expiresAt + "}";
    }

    /**
     * Closing the socket makes a blocked accept fail, and loop then sees running as false and
     * exits; nulling the fields makes repeat calls do nothing.
     */
    synchronized void stop() {
        running = false;
        if (server != null) {
            try { server.close(); } catch (IOException ignored) {}
            server = null;
        }
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    boolean isRunning() {
        // Both checks are needed because the expiry only stops loop at its next pass.
        return running && System.currentTimeMillis() < expiresAt;
    }

    private void loop() {
        while (running && System.currentTimeMillis() < expiresAt) {
            try (Socket socket = server.accept()) {
                // A five-second read timeout keeps one slow client from holding the single accept
                // thread.
                socket.setSoTimeout(5000);
                handle(socket);
            } catch (SocketTimeoutException ignored) {
            } catch (Exception e) {
                // Failures on one connection are ignored unless stop has been called, so other
                // clients can still connect.
                if (!running) break;
            }
        }
        // Runs after expiry too, closing the server socket and clearing the fields.
        stop();
    }

    private void handle(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        StringBuilder requestLine = new StringBuilder();
        int ch;
        // Only the request line is read, byte by byte up to the newline, with carriage returns
        // dropped and anything past 4096 characters discarded; headers are never read.
        while ((ch = in.read()) != -1 && ch != '\n') {
            if (ch != '\r' && requestLine.length() < 4096) requestLine.append((char) ch);
        }
        String[] parts = requestLine.toString().split(" ");
        if (parts.length < 2) {
            respond(socket, 400, "text/plain", "Bad request".getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        String method = parts[0];
        String pathAndQuery = parts[1];
        if ("OPTIONS".equalsIgnoreCase(method)) {
            respond(socket, 204, "text/plain", new byte[0], false);
            return;
        }
        if (!"GET".equalsIgnoreCase(method)) {
            respond(socket, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        // For "/sync?code=abc" the path is "/sync" and the query "code=abc".
        int queryStart = pathAndQuery.indexOf('?');
        String query = queryStart >= 0 ? pathAndQuery.substring(queryStart + 1) : "";
        String path = queryStart >= 0 ? pathAndQuery.substring(0, queryStart) : pathAndQuery;
        if ("/sync".equals(path)) {
            String supplied = queryParam(query, "code");
            // When a code was set, the decoded parameter must match exactly; an absent parameter
            // yields "" and fails.
            if (!code.isEmpty() && !code.equals(supplied)) {
                respond(socket, 403, "text/plain", "Invalid code".getBytes(StandardCharsets.UTF_8), false);
                return;
            }
            respond(socket, 200, "application/zip", zip, true);
            // One-shot transfer: shut down after the archive has been served.
            stop();
            return;
        }
        if ("/".equals(path) || "/info".equals(path)) {
            String body = "{\"ok\":true,\"expiresAt\":" + expiresAt + "}";
            respond(socket, 200, "application/json", body.getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        respond(socket, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), false);
    }

    private void respond(Socket socket, int status, String contentType, byte[] body, boolean download) throws IOException {
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        // Statuses 400 and 405 have no entry here and get the text "Error".
        String statusText = status == 200 ? "OK" : status == 204 ? "No Content" : status == 403 ? "Forbidden" : status == 404 ? "Not Found" : "Error";
        String headers = "HTTP/1.1 " + status + " " + statusText + "\r\n"
            + "Content-Type: " + contentType + "\r\n"
            + "Content-Length: " + body.length + "\r\n"
            + "Access-Control-Allow-Origin: *\r\n"
            + "Access-Control-Allow-Methods: GET, OPTIONS\r\n"
            + "Access-Control-Allow-Headers: *\r\n"
            + "Cache-Control: no-store\r\n"
            + (download ? "Content-Disposition: attachment; filename=\"MelveZo.zip\"\r\n" : "")
            + "Connection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.US_ASCII));
        if (body.length > 0) out.write(body);
        out.flush();
        // Closing the stream also closes the socket, matching the Connection: close header.
        try { out.close(); } catch (IOException ignored) {}
    }

    /**
     * Returns the first parameter with the given name, URL-decoded (plus becomes space), or the
     * raw value if decoding fails, or "" if absent; for "a=1&code=x%20y" and "code" it returns "x
     * y".
     */
    private static String queryParam(String query, String name) {
        for (String part : query.split("&")) {
            int idx = part.indexOf('=');
            if (idx < 0) continue;
            if (name.equals(part.substring(0, idx))) {
                try { return URLDecoder.decode(part.substring(idx + 1), "UTF-8"); } catch (Exception ignored) {}
                return part.substring(idx + 1);
            }
        }
        return "";
    }

    private static String quote(String value) {
        // Escapes only backslashes and double quotes, enough for the address and URL strings it is
        // given here.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String findLanAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress() && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {}
        return "127.0.0.1";
    }
}
