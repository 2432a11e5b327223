/*
 * Turns the article endpoint's JSON into an ArticleCall.ArticleResponse and, as a side effect,
 * writes the article and the records delivered with it into the local database. The whole body is
 * read as a tree, and the DeserializerHelper passes update reference data from it. Next, the
 * optional content_items, content_lists and content_blocks sections are stored. Only then is the
 * article itself converted, typed and inserted. The returned response wraps the same Content
 * instance that was inserted.
 */
package ca.zalvorio.hattrick.api.content;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.api.DeserializerHelper;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.abstracts.ContentListAbstract;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.ContentBlock;
import ca.zalvorio.hattrick.data.gen.ContentList;
import ca.zalvorio.hattrick.util.JacksonHelper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class ArticleDeserializer extends JsonDeserializer<ArticleCall.ArticleResponse> {

    private static final String TAG = ArticleDeserializer.class.getSimpleName();
    private final static String ARTICLE = "article";
    private final static String CONTENT_ITEMS = "content_items";
    private final static String CONTENT_LISTS = "content_lists";
    private final static String CONTENT_BLOCKS = "content_blocks";

    @Override
    public ArticleCall.ArticleResponse deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {

        ObjectMapper objectMapper = JacksonHelper.getObjectMapper();

        // Reading the body as a tree lets each section be looked up by name and converted
        // separately.
        JsonNode rootNode = jp.readValueAsTree();

        DeserializerHelper.updateAgeGroups(rootNode);
        DeserializerHelper.updateMetaTags(rootNode);
        DeserializerHelper.updateTags(rootNode);
        DeserializerHelper.updatePlayerDevelopments(rootNode);

        JsonNode contentItemsNode = rootNode.get(CONTENT_ITEMS);
        // get returns null when a key is absent, so a body without this section skips the insert.
        if (contentItemsNode != null) {
            ContentAbstract.insertContentItemsInDb(contentItemsNode);
        }

        JsonNode contentListNode = rootNode.get(CONTENT_LISTS);
        if (contentListNode != null) {
            ContentList[] contentListList = objectMapper.convertValue(contentListNode, ContentList[].class);

            ContentListAbstract.insertInDb(contentListList);
        }

        JsonNode contentBlocksNode = rootNode.get(CONTENT_BLOCKS);
        if (contentBlocksNode != null) {
            ContentBlock[] contentBlockList = objectMapper.convertValue(contentBlocksNode, ContentBlock[].class);

            // Unlike items and lists, blocks go straight to the DAO: insertOrReplaceInTx writes
            // the whole array in one transaction and replaces rows that have the same key.
            App.mDaoSession.getContentBlockDao().insertOrReplaceInTx(contentBlockList);
        }

        Content article = objectMapper.convertValue(rootNode.get(ARTICLE), Content.class);
        // The type is set here rather than taken from the JSON, so the stored row is marked as an
        // article whatever the body says.
        article.setType(ContentAbstract.Type.ARTICLE.typeString);

        ContentAbstract.insertContentInDb(article);

        ArticleCall.ArticleResponse articleResponse = new ArticleCall.ArticleResponse();
        articleResponse.setArticle(article);

        return articleResponse;
    }
}
