/*
 * Turns a search response body into a SearchResponse. DeserializerHelper supplies the age group,
 * meta tag, tag and player development lists, content_items become Content objects, and
 * meta.page.total becomes the count. A missing content_items node gives an empty content list and
 * a logged error. A missing or non-integer total gives a count of 0.
 */
package ca.zalvorio.hattrick.api;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.data.gen.AgeGroup;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.MetaTag;
import ca.zalvorio.hattrick.data.gen.PlayerDevelopment;
import ca.zalvorio.hattrick.data.gen.Tag;
import ca.zalvorio.hattrick.util.JacksonHelper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchDeserializer extends JsonDeserializer<SearchCall.SearchResponse> {

    private static final String TAG = SearchDeserializer.class.getSimpleName();

    private static final String CONTENT_ITEMS = "content_items";

    private static final String META = "meta";
    private static final String PAGE = "page";
    private static final String TOTAL = "total";

    @Override
    public SearchCall.SearchResponse deserialize(JsonParser jsonParser,
                                                 DeserializationContext context)
            throws IOException, JsonProcessingException {


        ObjectMapper mapper = JacksonHelper.getObjectMapper();
        // The whole body is read as a tree once, so each section can be picked out by key without
        // re-parsing.
        JsonNode rootNode = jsonParser.readValueAsTree();

        // The helper arrays are wrapped with Arrays.asList below, giving fixed-size lists backed
        // by those arrays.
        AgeGroup[] ageGroups = DeserializerHelper.updateAgeGroups(rootNode);
        MetaTag[] metaTags = DeserializerHelper.updateMetaTags(rootNode);
        Tag[] tags = DeserializerHelper.updateTags(rootNode);
        PlayerDevelopment[] playerDevelopments = DeserializerHelper.updatePlayerDevelopments(rootNode);

        // Jackson's convertValue returns null when content_items is absent, which the check
        // further down turns into an empty list.
        Content[] contents = mapper.convertValue(rootNode.get(CONTENT_ITEMS), Content[].class);

        // Stays 0 unless every level of meta.page.total exists. Example:
        // {"meta":{"page":{"total":42}}} gives 42, while a missing page node leaves 0.
        int count = 0;
        JsonNode metaNode = rootNode.get(META);

        if (metaNode != null) {
            JsonNode pageNode = metaNode.get(PAGE);
            if (pageNode != null) {
                JsonNode totalNode = pageNode.get(TOTAL);
                // canConvertToInt is false for text nodes and for numbers outside the int range,
                // so "42" as a string or 3000000000 both leave count at 0.
                if (totalNode != null && totalNode.canConvertToInt()) {
                    count = totalNode.asInt();
                }
            }
        }


        SearchCall.SearchResponse response = new SearchCall.SearchResponse();

        response.setAgeGroups(Arrays.asList(ageGroups));
        response.setMetaTags(Arrays.asList(metaTags));
        response.setTags(Arrays.asList(tags));
        response.setPlayerDevelopments(Arrays.asList(playerDevelopments));

        if (contents != null) {
            // A fixed-size list; SearchCall.loadContents later replaces it with a new list of
            // reloaded items.
            response.setContents(Arrays.asList(contents));
        } else {
            List<Content> nullResponse = new ArrayList<>();
            response.setContents(nullResponse);
            LogHelper.e(TAG, "Contents node was null from search: " + rootNode);
        }

        response.setCount(count);

        return response;

    }
}
