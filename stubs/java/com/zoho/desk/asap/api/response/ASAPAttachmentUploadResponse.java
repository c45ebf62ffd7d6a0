// Stand-in for the Zoho Desk ASAP SDK's upload answer (SDK not served): the stored attachment.
package com.zoho.desk.asap.api.response;

public class ASAPAttachmentUploadResponse extends ASAPAttachment {
    public ASAPAttachmentUploadResponse(ASAPAttachment a) {
        super(a.getId(), a.getName(), Long.parseLong(a.getSize()));
    }
}
