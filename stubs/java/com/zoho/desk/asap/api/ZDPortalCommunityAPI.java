// Stand-in for the Zoho Desk ASAP SDK's community API (SDK not served): topic and comment attachment downloads from DeskStore.
package com.zoho.desk.asap.api;

import java.util.HashMap;

public class ZDPortalCommunityAPI {
    public static void downloadTopicAttachment(ZDPortalCallback.DownloadAttachmentCallback cb, String topicId, String attachmentId,
                                               HashMap<String, String> params) {
        ZDPortalTicketsAPI.download(cb, "communityTopics/" + topicId, attachmentId);
    }

    public static void downloadTopicCommentAttachment(ZDPortalCallback.DownloadAttachmentCallback cb, String topicId, String commentId,
                                                      String attachmentId, HashMap<String, String> params) {
        ZDPortalTicketsAPI.download(cb, "communityTopics/" + topicId + "/comments/" + commentId, attachmentId);
    }
}
