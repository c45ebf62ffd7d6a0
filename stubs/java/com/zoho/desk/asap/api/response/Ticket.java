// Stand-in for the Zoho Desk ASAP SDK's ticket record (SDK not served).
package com.zoho.desk.asap.api.response;

public class Ticket {
    private final String id, ticketNumber, subject, description, email, createdTime;
    private String status = "Open";

    public Ticket(String id, String ticketNumber, String subject, String description, String email, String createdTime) {
        this.id = id;
        this.ticketNumber = ticketNumber;
        this.subject = subject;
        this.description = description;
        this.email = email;
        this.createdTime = createdTime;
    }

    public String getId() { return id; }
    public String getTicketNumber() { return ticketNumber; }
    public String getSubject() { return subject; }
    public String getDescription() { return description; }
    public String getEmail() { return email; }
    public String getCreatedTime() { return createdTime; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
