// Stand-in for the Zoho Desk ASAP SDK's callback interfaces (SDK not served).
package com.zoho.desk.asap.api;

import com.zoho.desk.asap.api.response.ASAPAttachmentUploadResponse;
import com.zoho.desk.asap.api.response.Ticket;
import com.zoho.desk.asap.api.response.TicketComment;

import java.io.InputStream;

public interface ZDPortalCallback {
    void onException(ZDPortalException exception);

    interface CreateTicketCallback extends ZDPortalCallback { void onTicketCreated(Ticket ticket); }

    interface TicketCommentCallback extends ZDPortalCallback { void onTicketCommentAdded(TicketComment comment); }

    interface UploadAttachmentCallback extends ZDPortalCallback {
        void onAttachmentUploaded(ASAPAttachmentUploadResponse response);
        void attachProgress(float progress);
    }

    interface SetUserCallback extends ZDPortalCallback { void onUserSetSuccess(); }

    interface DownloadAttachmentCallback extends ZDPortalCallback { void onAttachmentDownloaded(InputStream stream); }
}
