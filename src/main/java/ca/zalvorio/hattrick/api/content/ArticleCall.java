/*
 * Fetches one article by id through the shared API client and reports the result on the event
 * bridge passed to the constructor. getArticle only starts the asynchronous call. The success
 * event carries the article id but no other article data. When the body is parsed by
 * ArticleDeserializer, the article and its related records are written to the database before this
 * callback runs. Failures are logged and posted as an ErrorEvent that wraps the RetrofitError.
 */
package ca.zalvorio.hattrick.api.content;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.library.EventBridge;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ArticleCall {

    private final static String TAG = ArticleCall.class.getSimpleName();

    private EventBridge mEventBridge;

    private Callback<ArticleResponse> mArticleCallback = new Callback<ArticleResponse>() {
        @Override
        public void success(ArticleResponse articleResponse, Response response) {
            // The id comes from the parsed response body, not from the id passed to getArticle.
            mEventBridge.post(SuccessEvent.create(articleResponse.getArticle().getId()));
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            LogHelper.e(TAG, "error from retrofit " + retrofitError);

            mEventBridge.post(ErrorEvent.create(retrofitError));
        }
    };

    public ArticleCall(EventBridge eventBridge) {
        mEventBridge = eventBridge;
    }

    public void getArticle(long id) {
        HatTrickApiFactory.getApi().getArticle(id, mArticleCallback);
    }

    public static class SuccessEvent {
        public final Long mId;

        public SuccessEvent(Long id) {
            mId = id;
        }

        public static SuccessEvent create(Long id) {
            return new SuccessEvent(id);
        }
    }

    public static class ErrorEvent {
        public final Exception mException;

        public ErrorEvent(Exception e) {
            mException = e;
        }

        public static ErrorEvent create(Exception e) {
            return new ErrorEvent(e);
        }
    }

    /**
     * Plain holder for the parsed article, filled by ArticleDeserializer through setArticle.
     */
    public static class ArticleResponse {

        private Content mArticle;

        public Content getArticle() {
            return mArticle;
        }

        public void setArticle(Content article) {
            mArticle = article;
        }
    }
}
