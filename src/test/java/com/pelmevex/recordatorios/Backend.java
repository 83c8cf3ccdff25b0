package com.pelmevex.recordatorios;

import android.content.Context;

import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/** stubs/server/RecServer.java on the port that rec.base names, with a data file per test. */
final class Backend {
    static final String TOKEN = "prueba";
    static final int PORT = URI.create(RecApi.BASE).getPort();
    static final Path FILE = Path.of("target", "backend.json");
    private static Process server;

    /** Writes the server's data and starts it if it is not running. */
    static void serve(String json) throws Exception {
        Files.writeString(FILE, json);
        if (up()) return;
        server = new ProcessBuilder("java", "stubs/server/RecServer.java", "" + PORT, FILE.toString(), TOKEN)
            .redirectErrorStream(true).redirectOutput(Path.of("target", "backend.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !up(); i++) Thread.sleep(100);
    }

    static void stop() throws Exception {
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains("RecServer.java " + PORT))
            .forEach(ProcessHandle::destroy);
        while (up()) Thread.sleep(50);
    }

    static boolean up() {
        try (Socket s = new Socket("127.0.0.1", PORT)) { return true; } catch (Exception e) { return false; }
    }

    static JSONObject data() throws Exception { return new JSONObject(Files.readString(FILE)); }

    /** The reminder or event with this id, as the server holds it now. */
    static JSONObject item(String kind, String id) throws Exception {
        org.json.JSONArray a = data().getJSONArray(kind);
        for (int i = 0; i < a.length(); i++) if (id.equals(a.getJSONObject(i).optString("id"))) return a.getJSONObject(i);
        return null;
    }

    /** What the page's login leaves behind: the token in CapacitorStorage. */
    static void login(Context c) {
        c.getSharedPreferences("CapacitorStorage", 0).edit().putString("rec_api_token", TOKEN).commit();
    }
}
