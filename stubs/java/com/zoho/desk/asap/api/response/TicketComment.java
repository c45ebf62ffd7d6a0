// Stand-in for the Zoho Desk ASAP SDK's ticket comment record (SDK not served).
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;
import java.util.List;

public class TicketComment {
    private final String id, ticketId, content, commentedTime;
    private final List<ASAPAttachment> attachments;

    public TicketComment(String id, String ticketId, String content, List<ASAPAttachment> attachments, String commentedTime) {
        this.id = id;
        this.ticketId = ticketId;
        this.content = content;
        this.attachments = new ArrayList<>(attachments);
        this.commentedTime = commentedTime;
    }

    public String getId() { return id; }
    public String getTicketId() { return ticketId; }
    public String getContent() { return content; }
    public List<ASAPAttachment> getAttachments() { return new ArrayList<>(attachments); }
    public String getCommentedTime() { return commentedTime; }
}
