/*
 * Converts the series endpoint's JSON into a SeriesCall.SeriesResponse while storing its contents
 * locally. The body is read as one tree, and the DeserializerHelper passes update shared reference
 * data. The optional content_items and content_lists sections are inserted next. The series is
 * converted last, marked with the SERIES type and inserted before it is wrapped. Unlike
 * ArticleDeserializer, it does not handle content_blocks.
 */
package ca.zalvorio.hattrick.api.content;

import ca.zalvorio.hattrick.api.DeserializerHelper;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.abstracts.ContentListAbstract;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.ContentList;
import ca.zalvorio.hattrick.util.JacksonHelper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class SeriesDeserializer extends JsonDeserializer<SeriesCall.SeriesResponse> {

    private static final String TAG = SeriesDeserializer.class.getSimpleName();

    private final static String SERIES = "series";
    private final static String CONTENT_ITEMS = "content_items";
    private final static String CONTENT_LISTS = "content_lists";

    @Override
    public SeriesCall.SeriesResponse deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {

        ObjectMapper objectMapper = JacksonHelper.getObjectMapper();

        JsonNode rootNode = jp.readValueAsTree();

        DeserializerHelper.updateAgeGroups(rootNode);
        DeserializerHelper.updateMetaTags(rootNode);
        DeserializerHelper.updateTags(rootNode);
        DeserializerHelper.updatePlayerDevelopments(rootNode);

        JsonNode contentItemsNode = rootNode.get(CONTENT_ITEMS);
        // A missing section makes get return null, so the insert is skipped rather than failing.
        if (contentItemsNode != null) {
            ContentAbstract.insertContentItemsInDb(contentItemsNode);
        }

        JsonNode contentListNode = rootNode.get(CONTENT_LISTS);
        if (contentListNode != null) {
            // convertValue maps the JSON array onto ContentList objects using the shared
            // ObjectMapper's configuration.
            ContentList[] contentListList = objectMapper.convertValue(contentListNode, ContentList[].class);

            ContentListAbstract.insertInDb(contentListList);
        }

        Content series = objectMapper.convertValue(rootNode.get(SERIES), Content.class);
        // The type comes from the enum and overrides anything in the JSON, so this row is stored
        // as a series.
        series.setType(ContentAbstract.Type.SERIES.typeString);

        ContentAbstract.insertContentInDb(series);

        SeriesCall.SeriesResponse seriesResponse = new SeriesCall.SeriesResponse();
        seriesResponse.setSeries(series);

        return seriesResponse;
    }
}
