/*
 * Reads the archive named by the first argument into memory and shares it through LanSyncServer
 * with the optional code. It prints start()'s result, then polls every 500 ms until the server
 * stops or standard input has bytes, then calls stop().
 */
package com.melvezo.app;

import java.nio.file.Files;
import java.nio.file.Paths;

final class Main {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java -cp target/classes com.melvezo.app.Main <archive.zip> [code]");
            System.exit(2);
        }
        byte[] bytes = Files.readAllBytes(Paths.get(args[0]));
        LanSyncServer server = new LanSyncServer(bytes, args.length > 1 ? args[1] : null);
        System.out.println(server.start());
        while (server.isRunning() && System.in.available() == 0) {
            Thread.sleep(500);
        }
        server.stop();
    }
}
