package com.pelmevex.recordatorios;

/**
 * Decide si el snooze local quedó confirmado por el estado del server.
 */
final class SnoozeGuard {
    static final long TOL = 120_000;          // 2 min de tolerancia
    // Un error "HTTP 4xx" que no sea 408 ni 429 se considera definitivo (descartable).
    static boolean dropable(String lastErr) {
        if (lastErr == null || !lastErr.startsWith("HTTP ")) return false;
        try {
            // "HTTP 404" gives 404 and returns true. "HTTP 429" returns false, and "HTTP 404 Not
            // Found" fails to parse and returns false.
            int code = Integer.parseInt(lastErr.substring(5).trim());
            return code >= 400 && code < 500 && code != 408 && code != 429;
        } catch (Exception e) { return false; }
    }
    static final int NONE = 0;
    static final int CONFIRMED = 2;   // server proyecta next_at con el snooze
    static final int KEEP = 1;        // server no confirma · seguir re-confirmando

    /**
     * @param status   estado del recordatorio en el server
     * @param nextAt   ms del próximo disparo en el server (0 si no hay)
     * @param targetMs ms objetivo del snooze
     * @param armMs    ms de referencia; sin snooze futuro (targetMs <= armMs) → NONE
     */
    static int decide(String status, long nextAt, long targetMs, long armMs) {
        // This check runs first, so status does not matter when the target is not after armMs.
        if (targetMs <= armMs) return NONE;
        boolean active = "active".equals(status), fired = "fired".equals(status);
        // Any status other than active or fired returns NONE.
        if (!active && !fired) return NONE;
        // 1) Activo con next_at dentro de la tolerancia del objetivo.
        if (active && nextAt > 0 && Math.abs(nextAt - targetMs) <= TOL) return CONFIRMED;
        // 2) Activo con next_at más allá del objetivo + tolerancia.
        if (active && nextAt > targetMs + TOL) return CONFIRMED;
        // 3) Resto (fired, o active con next_at anterior): seguir re-confirmando.
        return KEEP;
    }
}
