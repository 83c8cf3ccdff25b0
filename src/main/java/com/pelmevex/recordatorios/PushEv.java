package com.pelmevex.recordatorios;

import android.content.Context;

/** Avisa al servidor del aplazado o del "hecho" de un evento (evt_); sin red, queda en la cola. */
public final class PushEv {
    private PushEv() {}

    static void snooze(Context c, String id, long untilMs) {
        send(c, "events/" + id + "/snooze", "{\"until\":" + untilMs + "}");
    }

    static void done(Context c, String id) { send(c, "events/" + id + "/done", null); }

    private static void send(Context c, String path, String body) {
        try {
            RecApi.request("POST", path, body);
        } catch (Exception e) {
            RecApi.enqueue(c, "POST", path, body);
        }
    }
}
