/*
 * Base for calls that return lists of content. It holds the event bridge that subclasses post to,
 * and the event and response types they share. A SuccessEvent pairs a ContentResponse with the
 * query parameters that produced it, and an ErrorEvent wraps the failure. It also names the limit
 * and offset query keys.
 */
package ca.zalvorio.hattrick.api.content;

import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.library.EventBridge;

import java.util.List;
import java.util.Map;

public abstract class ContentCall {

    protected EventBridge mEventBridge;

    public static final String QUERY_PARAM_LIMIT = "limit";

    public static final String QUERY_PARAM_OFFSET = "offset";

    public static class SuccessEvent {
        /**
         * queryParams travels with the result so a subscriber can see which request, for example
         * which offset, the contents belong to.
         */
        public final ContentResponse contentResponse;
        public final Map<String, String> queryParams;

        public SuccessEvent(Map<String, String> queryParams, ContentResponse contentResponse) {
            this.queryParams = queryParams;
            this.contentResponse = contentResponse;
        }

        public static SuccessEvent create(Map<String, String> queryParams, ContentResponse contentResponse) {
            return new SuccessEvent(queryParams, contentResponse);
        }
    }

    public static class ErrorEvent {
        public Exception mException;

        public ErrorEvent(Exception e) {
            mException = e;
        }

        public static ErrorEvent create(Exception e) {
            return new ErrorEvent(e);
        }
    }

    public ContentCall(EventBridge eventBridge) {
        mEventBridge = eventBridge;
    }

    /**
     * Holds the contents and a separate count. The count is stored as given and is not derived
     * from the size of the list.
     */
    public static class ContentResponse {

        private List<Content> mContents;
        private int mCount;

        public List<Content> getContents() {
            return mContents;
        }

        public int getCount() {
            return mCount;
        }

        public void setContents(List<Content> contents) {
            mContents = contents;
        }

        public void setCount(int count) {
            mCount = count;
        }
    }
}
