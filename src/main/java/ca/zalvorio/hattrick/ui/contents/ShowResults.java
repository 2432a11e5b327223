/*
 * Receives pages from ContentLoader.onSuccess: initialResults for the first load, newResults after
 * a refresh empties the list, and moreResults for each later page.
 */
package ca.zalvorio.hattrick.ui.contents;

import ca.zalvorio.hattrick.api.content.ContentCall;
import ca.zalvorio.hattrick.data.gen.Content;

import java.util.List;

public interface ShowResults {
    void newResults(List<Content> contents, int total);

    void initialResults(ContentCall.ContentResponse contentResponse,
                        List<Content> contents,
                        int total);

    void moreResults(List<Content> contents);
}
