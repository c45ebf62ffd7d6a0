// Stand-in for the Zoho Desk ASAP SDK's attachment record (SDK not served).
package com.zoho.desk.asap.api.response;

public class ASAPAttachment {
    private String id;
    private String name;
    private String size;

    public ASAPAttachment() {}

    public ASAPAttachment(String id, String name, long size) {
        this.id = id;
        this.name = name;
        this.size = String.valueOf(size);
    }

    public String getId() { return id; }

    public String getName() { return name; }

    /** Byte count as text, as the server sends it. */
    public String getSize() { return size; }
}
