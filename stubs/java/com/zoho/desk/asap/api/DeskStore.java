// Stand-in for the support-desk portal server (Zoho Desk, not served): the signed-in user, tickets, comments and
// attachments, kept in memory for the process. The ASAP SDK stand-ins and the portal screens read and write it here.
package com.zoho.desk.asap.api;

import android.os.Handler;
import android.os.Looper;

import com.zoho.desk.asap.api.response.ASAPAttachment;
import com.zoho.desk.asap.api.response.Ticket;
import com.zoho.desk.asap.api.response.TicketComment;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DeskStore {
    /** The portal's JWT secret; the sign-in service signs with the same one. */
    public static final String JWT_SECRET = "desk-stand-in-jwt-secret";
    /** Portal address that attachment URLs start with (never called: .invalid does not resolve). */
    public static volatile String domain = "https://desk.invalid/";
    /** Registered by ZDPortalSubmitTicket.setCreateTicketCallback. */
    public static volatile ZDPortalCallback.CreateTicketCallback createTicketCallback;

    private static String signedInEmail;
    private static long seq = 1000;
    private static final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private static final Map<String, List<TicketComment>> comments = new HashMap<>();
    private static final Map<String, ASAPAttachment> attachments = new HashMap<>();
    private static final Map<String, byte[]> contents = new HashMap<>();
    private static final Map<String, Set<String>> owners = new HashMap<>();

    private DeskStore() {}

    public static synchronized String signedInEmail() { return signedInEmail; }

    static synchronized void signIn(String email) { signedInEmail = email; }

    public static synchronized List<Ticket> tickets() {
        List<Ticket> mine = new ArrayList<>();
        for (Ticket t : tickets.values()) if (t.getEmail().equals(signedInEmail)) mine.add(t);
        return mine;
    }

    public static synchronized Ticket ticket(String id) { return tickets.get(id); }

    public static synchronized List<TicketComment> comments(String ticketId) {
        List<TicketComment> list = comments.get(ticketId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public static synchronized ASAPAttachment attachment(String id) { return attachments.get(id); }

    /** Every uploaded attachment, oldest first. */
    public static synchronized List<ASAPAttachment> attachments() {
        List<ASAPAttachment> list = new ArrayList<>(attachments.values());
        list.sort((x, y) -> Long.compare(Long.parseLong(x.getId()), Long.parseLong(y.getId())));
        return list;
    }

    public static synchronized byte[] content(String id) { return contents.get(id); }

    public static synchronized ASAPAttachment putAttachment(String name, byte[] bytes) {
        ASAPAttachment a = new ASAPAttachment(String.valueOf(++seq), name, bytes.length);
        attachments.put(a.getId(), a);
        contents.put(a.getId(), bytes);
        return a;
    }

    public static synchronized void attach(String ownerPath, String attachmentId) {
        Set<String> set = owners.get(attachmentId);
        if (set == null) owners.put(attachmentId, set = new HashSet<>());
        set.add(ownerPath);
    }

    /** The SDK's ticket form: stores the ticket and tells the registered CreateTicketCallback (on the main looper). */
    public static Ticket createTicket(String subject, String description) throws ZDPortalException {
        Ticket t;
        synchronized (DeskStore.class) {
            if (signedInEmail == null) throw new ZDPortalException(401, "Sign in to submit a ticket");
            if (subject == null || subject.trim().isEmpty()) throw new ZDPortalException(400, "Subject is required");
            String id = String.valueOf(++seq);
            t = new Ticket(id, String.valueOf(tickets.size() + 1), subject, description, signedInEmail, Instant.now().toString());
            tickets.put(id, t);
        }
        ZDPortalCallback.CreateTicketCallback cb = createTicketCallback;
        if (cb != null) { final Ticket ticket = t; post(() -> cb.onTicketCreated(ticket)); }
        return t;
    }

    static synchronized TicketComment addComment(String ticketId, String content, List<?> attachmentIds) throws ZDPortalException {
        Ticket t = tickets.get(ticketId);
        if (t == null || !t.getEmail().equals(signedInEmail)) throw new ZDPortalException(404, "No ticket " + ticketId);
        if (content == null || content.isEmpty()) throw new ZDPortalException(400, "Comment content is required");
        List<ASAPAttachment> list = new ArrayList<>();
        if (attachmentIds != null) for (Object id : attachmentIds) {
            ASAPAttachment a = attachments.get(String.valueOf(id));
            if (a == null) throw new ZDPortalException(400, "Invalid attachment id '" + id + "'");
            list.add(a);
        }
        TicketComment c = new TicketComment(String.valueOf(++seq), ticketId, content, list, Instant.now().toString());
        List<TicketComment> forTicket = comments.get(ticketId);
        if (forTicket == null) comments.put(ticketId, forTicket = new ArrayList<>());
        forTicket.add(c);
        for (ASAPAttachment a : list) attach("tickets/" + ticketId + "/comments/" + c.getId(), a.getId());
        return c;
    }

    /** Content of an attachment that belongs to ownerPath, or a 404. */
    static synchronized byte[] download(String ownerPath, String attachmentId) throws ZDPortalException {
        Set<String> set = owners.get(attachmentId);
        if (set == null || !set.contains(ownerPath)) throw new ZDPortalException(404, "No attachment " + attachmentId + " in " + ownerPath);
        return contents.get(attachmentId);
    }

    public static synchronized void reset() {
        signedInEmail = null;
        tickets.clear();
        comments.clear();
        attachments.clear();
        contents.clear();
        owners.clear();
    }

    /** Server answers reach the app on the main looper, as the SDK delivers them. */
    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
