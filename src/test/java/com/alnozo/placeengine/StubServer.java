/*
 * Starts one Python stub server process per JVM, reads the port it prints and records each later
 * output line, so tests can wait for the requests it logs by path.
 */
package com.alnozo.placeengine;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs stubs/place_server.py on a free port of 127.0.0.1 for the whole test run and keeps the
 * request lines it prints.
 */
public class StubServer {
    private static StubServer instance;
    public final String url;
    private final List<String> requests = new ArrayList<>();

    private StubServer() throws Exception {
        // Port 0 lets the server pick a free port; stderr is merged into stdout, so error output
        // is recorded alongside request lines.
        Process process = new ProcessBuilder("python3", "stubs/place_server.py", "--port", "0", "--places", "stubs/places.json")
                .redirectErrorStream(true).start();
        // The hook kills the child process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Expects the first line to read "listening on" followed by the port, which becomes the
        // base url.
        url = "http://127.0.0.1:" + reader.readLine().replace("listening on ", "");
        Thread thread = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    synchronized (requests) { requests.add(line); }
                }
            } catch (Exception ignored) { }
        });
        // As a daemon, the reader does not keep the JVM alive after tests finish.
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized StubServer get() throws Exception {
        if (instance == null)
            instance = new StubServer();
        return instance;
    }

    /** The request lines printed for this path since the last clear, waiting up to 5 s for count of them. */
    public List<String> requests(String path, int count) throws InterruptedException {
        List<String> found = new ArrayList<>();
        // Polls up to 50 times with 100 ms sleeps between passes, about 4.9 s in all, rebuilding
        // the match list each pass so it holds every match seen so far; fewer than count may come
        // back.
        for (int i = 0; i < 50 && found.size() < count; i++) {
            if (i > 0) Thread.sleep(100);
            found.clear();
            synchronized (requests) {
                for (String line : requests)
                    if (line.contains("\"path\": \"" + path + "\"")) found.add(line);
            }
        }
        return found;
    }

    public void clear() {
        synchronized (requests) { requests.clear(); }
    }
}
