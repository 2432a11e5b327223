package ca.zalvorio.hattrick.api.share;

/**
 * This class holds the request body to update the shares for a content object
 */
public class ShareRequest {

    ShareUpdateCall.ShareUpdateBody mBody;

    public ShareRequest(ShareUpdateCall.ShareUpdateBody shareUpdateBody) {
        mBody = shareUpdateBody;
    }

}
