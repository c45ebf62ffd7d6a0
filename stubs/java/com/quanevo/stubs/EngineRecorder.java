// Part of the native engine stand-in (stubs/native/engine.c): the C side records each call it gets here.
package com.quanevo.stubs;

import java.util.ArrayList;
import java.util.List;

public final class EngineRecorder {
    private static final int MAX = 10000;
    private static final List<String> s_calls = new ArrayList<>();

    /** Called from engine.c, e.g. "msg 6000 0 sku". */
    public static synchronized void record(String call) {
        if (s_calls.size() >= MAX) s_calls.remove(0);
        s_calls.add(call);
    }

    public static synchronized List<String> calls() {
        return new ArrayList<>(s_calls);
    }

    public static synchronized void clear() {
        s_calls.clear();
    }
}
