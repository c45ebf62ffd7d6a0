package com.quanevo.bfg.placeholder;

import java.util.ArrayList;

/**
 * Messages from Java to the engine. Any thread may push; the GL thread hands the queued messages
 * to the engine, in push order, once per frame in processMessages().
 */
public class GameNativeMsgProcessor {

    /** The engine's purchase states. */
    public static class IAPPurchaseState {
        public static final int PURCHASED = 0;
        public static final int CANCELED = 1;
        public static final int UNAVAILABLE = 4;
        public static final int ALREADY_OWNED = 7;
        /** An in-game store item was paid. */
        public static final int STORE_ITEM_PURCHASED = 10;
        /** Any other failure. */
        public static final int FAILED = 11;

        /** Maps a Play Billing response code (the Amazon listener uses the same codes). */
        public static int FromInAppBillingResponceCodeToAPPurchaseState(int billingResponseCode) {
            switch (billingResponseCode) {
                case 0: return PURCHASED;
                case 1: return CANCELED;
                case 4: return UNAVAILABLE;
                case 7: return ALREADY_OWNED;
                default: return FAILED;
            }
        }
    }

    private static final class Message {
        final int id;
        final String p1;
        final String p2;

        Message(int id, String p1, String p2) {
            this.id = id;
            this.p1 = p1 == null ? "" : p1;
            this.p2 = p2 == null ? "" : p2;
        }
    }

    private final ArrayList<Message> m_vMessages = new ArrayList<>();

    public void pushMessage(int id) {
        pushMessage(id, "", "");
    }

    public void pushMessage(int id, String p1) {
        pushMessage(id, p1, "");
    }

    public void pushMessage(int id, String p1, String p2) {
        synchronized (m_vMessages) {
            m_vMessages.add(new Message(id, p1, p2));
        }
    }

    /** GL thread: delivers what was queued before this call; later pushes wait for the next frame. */
    public void processMessages() {
        if (!GameCoreLib.areLibrariesLoaded()) return;
        ArrayList<Message> batch;
        synchronized (m_vMessages) {
            if (m_vMessages.isEmpty()) return;
            batch = new ArrayList<>(m_vMessages);
            m_vMessages.clear();
        }
        for (Message m : batch) {
            GameCoreLib.callOnMessage(m.id, m.p1, m.p2);
        }
    }
}
