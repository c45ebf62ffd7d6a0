// Stand-in for the Zoho Desk ASAP SDK's knowledge-base API (SDK not served): article attachment downloads from DeskStore.
package com.zoho.desk.asap.api;

import java.util.HashMap;

public class ZDPortalKBAPI {
    public static void downloadArticleAttachment(ZDPortalCallback.DownloadAttachmentCallback cb, String articleId, String locale,
                                                 String attachmentId, HashMap<String, String> params) {
        ZDPortalTicketsAPI.download(cb, "kbArticles/" + articleId + "/locale/" + locale, attachmentId);
    }
}
