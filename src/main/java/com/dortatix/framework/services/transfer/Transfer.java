package com.dortatix.framework.services.transfer;

import com.dortatix.framework.services.Service;

import org.json.JSONArray;
import org.json.JSONObject;

import promise.Promise;

/**
 * Content transfer between two phones: the receiving phone starts the link server and hands its
 * link details to the sending phone (through the UI), which links to them. The UI then notifies
 * the sending link with "transfer" (the items) and both links with "close".
 */
public class Transfer extends Service {

    /**
     * Item kinds; their ordinals are the items' "type".
     */
    public enum SupportedTypes {
        Contacts,
        Sms,
        CallLog,
        Images,
        Videos,
        Audio,
        Documents,
        Apps
    }

    /**
     * Whether a listed item (or kind) could be read; the ordinal is the item's "status".
     */
    public enum ContentStatus {
        Success,
        MissingPermission
    }

    private TransferLink mTransferLink;

    @Override
    public Promise internalServiceInitialize() {
        mTransferLink = new TransferLink(mContext);
        return Promise.ofObject(null);
    }

    /**
     * Lists the phone's content of the given kinds (SupportedTypes ordinals) as items.
     */
    public Promise getContentList(JSONArray types) {
        return Promise.ofObject(new ContentLister(mContext).list(types));
    }

    /**
     * Receiving side: events "ready" and "itemsArrived"; ends on the "close" notification.
     */
    public Promise startLinkServer(JSONArray preferredTypes) {
        TransferLinkConnectionType[] types = new TransferLinkConnectionType[preferredTypes != null ? preferredTypes.length() : 0];
        for (int i = 0; i < types.length; i++) {
            types[i] = TransferLinkConnectionType.valueOf(preferredTypes.optInt(i, -1));
        }
        return mTransferLink.startLinkServer(types);
    }

    /**
     * The details the sending phone links to: {type, details: {address, port}}.
     */
    public Promise getLinkDetails() {
        return Promise.ofObject(mTransferLink.getLinkDetails().toJSONObject());
    }

    /**
     * Sending side: event "ready", then "transferResult" per item of each "transfer" notification;
     * ends on the "close" notification.
     */
    public Promise linkDevice(JSONObject linkDetails) {
        return mTransferLink.linkDevice(new TransferLinkDetails(linkDetails));
    }

    @Override
    public void setServiceName() {
        mServiceName = "transfer";
    }

    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.request.GET_CONTENT_LIST, "getContentList");
        mServiceMethodsMap.put(IPC.request.START_LINK_SERVER, "startLinkServer");
        mServiceMethodsMap.put(IPC.request.GET_LINK_DETAILS, "getLinkDetails");
        mServiceMethodsMap.put(IPC.request.LINK_DEVICE, "linkDevice");
        mNativeMethodParamNames.put("getContentList", new String[] {"types"});
        mNativeMethodParamNames.put("startLinkServer", new String[] {"types"});
        mNativeMethodParamNames.put("getLinkDetails", new String[] {});
        mNativeMethodParamNames.put("linkDevice", new String[] {"linkDetails"});
        mNativeMethodParamTypes.put("getContentList", new Class[] {JSONArray.class});
        mNativeMethodParamTypes.put("startLinkServer", new Class[] {JSONArray.class});
        mNativeMethodParamTypes.put("getLinkDetails", new Class[] {});
        mNativeMethodParamTypes.put("linkDevice", new Class[] {JSONObject.class});
    }
}
