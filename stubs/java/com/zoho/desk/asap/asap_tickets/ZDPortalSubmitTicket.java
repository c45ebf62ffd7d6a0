// Stand-in for the Zoho Desk ASAP SDK's ticket form (SDK not served): the callback DeskStore.createTicket reports to.
package com.zoho.desk.asap.asap_tickets;

import com.zoho.desk.asap.api.DeskStore;
import com.zoho.desk.asap.api.ZDPortalCallback;

public class ZDPortalSubmitTicket {
    public static void setCreateTicketCallback(ZDPortalCallback.CreateTicketCallback callback) {
        DeskStore.createTicketCallback = callback;
    }
}
