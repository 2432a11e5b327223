/*
 * Parses a section response and writes its parts to the database while parsing. The four filter
 * lists go through DeserializerHelper, categories are inserted or replaced, and the content items,
 * content lists and section go through their own insertInDb helpers. Supporting data is written
 * before the lists and section, and the content items before the content lists. The parsed section
 * is returned so SectionCall's callback has a response object.
 */
package ca.zalvorio.hattrick.api;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.abstracts.ContentListAbstract;
import ca.zalvorio.hattrick.data.abstracts.SectionAbstract;
import ca.zalvorio.hattrick.data.gen.Category;
import ca.zalvorio.hattrick.data.gen.ContentList;
import ca.zalvorio.hattrick.data.gen.Section;
import ca.zalvorio.hattrick.util.JacksonHelper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class SectionDeserializer extends JsonDeserializer<SectionCall.SectionResponse> {

    private static final String TAG = SectionDeserializer.class.getSimpleName();

    private static final String CATEGORIES = "categories";
    private static final String CONTENT_ITEMS = "content_items";
    private static final String CONTENT_LISTS = "content_lists";
    private static final String SECTION = "section";

    @Override
    public SectionCall.SectionResponse deserialize(JsonParser jsonParser,
                                                   DeserializationContext deserializationContext)
            throws IOException, JsonProcessingException {

        JsonNode rootNode = jsonParser.readValueAsTree();

        // The arrays these calls return are not kept here; SectionResponse carries only the
        // section.
        DeserializerHelper.updateAgeGroups(rootNode);
        DeserializerHelper.updateMetaTags(rootNode);
        DeserializerHelper.updateTags(rootNode);
        DeserializerHelper.updatePlayerDevelopments(rootNode);

        ObjectMapper mapper = JacksonHelper.getObjectMapper();
        JsonNode categoriesNode = rootNode.get(CATEGORIES);
        // Categories are written only when the node exists. insertOrReplaceInTx overwrites rows
        // with the same key, so repeated loads do not duplicate them.
        if (categoriesNode != null) {
            Category[] categories = mapper.convertValue(categoriesNode, Category[].class);
            App.mDaoSession.getCategoryDao().insertOrReplaceInTx(categories);
        }

        JsonNode contents = rootNode.get(CONTENT_ITEMS);

        // Passes the raw node even when content_items is absent, leaving a missing node to the
        // helper.
        ContentAbstract.insertContentItemsInDb(contents);

        JsonNode contentListsNode = rootNode.get(CONTENT_LISTS);
        // convertValue returns null when content_lists is missing, and that null array is what
        // insertInDb receives.
        ContentList[] contentLists = mapper.convertValue(contentListsNode, ContentList[].class);

        ContentListAbstract.insertInDb(contentLists);

        JsonNode sectionNode = rootNode.get(SECTION);
        // Likewise null when the section node is absent; the same value is both stored and
        // returned.
        Section section = mapper.convertValue(sectionNode, Section.class);

        SectionAbstract.insertInDb(section);

        SectionCall.SectionResponse sectionResponse = new SectionCall.SectionResponse();
        sectionResponse.setSection(section);

        return sectionResponse;
    }

}
