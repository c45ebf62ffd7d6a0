// Stand-in for the Zoho Desk ASAP SDK's tickets API (SDK not served): uploads, comments and downloads on DeskStore.
package com.zoho.desk.asap.api;

import com.zoho.desk.asap.api.response.ASAPAttachment;
import com.zoho.desk.asap.api.response.ASAPAttachmentUploadResponse;
import com.zoho.desk.asap.api.response.TicketComment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

/**
 * Unlike the SDK, which sends each call to the portal over the network, no request is made here.
 * DeskStore returns its result or throws at once, and only the callback is passed to
 * DeskStore.post.
 */
public class ZDPortalTicketsAPI {
    public static void uploadAttachment(ZDPortalCallback.UploadAttachmentCallback cb, File file, HashMap<String, String> params) {
        try {
            if (DeskStore.signedInEmail() == null) throw new ZDPortalException(401, "Not signed in");
            if (!file.isFile()) throw new ZDPortalException(400, "No file " + file.getPath());
            ASAPAttachment a = DeskStore.putAttachment(file.getName(), Files.readAllBytes(file.toPath()));
            DeskStore.post(() -> {
                cb.attachProgress(1f);
                cb.onAttachmentUploaded(new ASAPAttachmentUploadResponse(a));
            });
        } catch (ZDPortalException e) {
            DeskStore.post(() -> cb.onException(e));
        } catch (Exception e) {
            DeskStore.post(() -> cb.onException(new ZDPortalException(400, "Cannot read " + file.getPath())));
        }
    }

    /** params: "content" and optional "attachmentIds" (ids from uploadAttachment). */
    public static void addComment(ZDPortalCallback.TicketCommentCallback cb, String ticketId, HashMap<String, Object> params,
                                  HashMap<String, String> extra, boolean isPublic) {
        try {
            Object ids = params.get("attachmentIds");
            TicketComment c = DeskStore.addComment(ticketId, (String) params.get("content"), ids instanceof List ? (List<?>) ids : null);
            DeskStore.post(() -> cb.onTicketCommentAdded(c));
        } catch (ZDPortalException e) {
            DeskStore.post(() -> cb.onException(e));
        }
    }

    public static void downloadTicketAttachment(ZDPortalCallback.DownloadAttachmentCallback cb, String ticketId, String attachmentId,
                                                HashMap<String, String> params) {
        download(cb, "tickets/" + ticketId, attachmentId);
    }

    public static void downloadTicketThreadAttachment(ZDPortalCallback.DownloadAttachmentCallback cb, String ticketId, String threadId,
                                                      String attachmentId, HashMap<String, String> params) {
        download(cb, "tickets/" + ticketId + "/threads/" + threadId, attachmentId);
    }

    public static void downloadTicketCommentAttachment(ZDPortalCallback.DownloadAttachmentCallback cb, String ticketId, String commentId,
                                                       String attachmentId, HashMap<String, String> params) {
        download(cb, "tickets/" + ticketId + "/comments/" + commentId, attachmentId);
    }

    static void download(ZDPortalCallback.DownloadAttachmentCallback cb, String ownerPath, String attachmentId) {
        try {
            byte[] bytes = DeskStore.download(ownerPath, attachmentId);
            DeskStore.post(() -> cb.onAttachmentDownloaded(new ByteArrayInputStream(bytes)));
        } catch (ZDPortalException e) {
            DeskStore.post(() -> cb.onException(e));
        }
    }
}
