/*
 * Jackson mapping for a category. The setters bind JSON keys such as section_id, name,
 * article_count, parent_id and the three image URLs to the implementing subclass, and unknown keys
 * are ignored. Implementing CardImage ties these setters to the matching image getters.
 * contentItemIds is filled directly from content_item_ids and stays null when that key is absent.
 */
package ca.zalvorio.hattrick.data.abstracts;

import ca.zalvorio.hattrick.data.CardImage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class CategoryAbstract implements CardImage {
	@JsonProperty("section_id")
	public abstract void setSectionId(long id);
	@JsonProperty("name")
	public abstract void setTitle(String title);
	@JsonProperty("article_count")
	public abstract void setContentCount(Integer contentCount);
	@JsonProperty("parent_id")
	public abstract void setParentCategoryId(Long parentId);
	@JsonProperty("feature_image_lg_url")
	public abstract void setFeatureImageLargeUrl(String featureImageLargeUrl);
	@JsonProperty("feature_image_md_url")
	public abstract void setFeatureImageMediumUrl(String featureImageMediumUrl);
	@JsonProperty("feature_image_sm_url")
	public abstract void setFeatureImageSmallUrl(String featureImageSmallUrl);
	@JsonProperty("feature_image_is_placeholder")
	public abstract void setFeatureImageIsPlaceholder(boolean featureImageIsPlaceholder);
	@JsonProperty("content_item_ids")
	public Long[] contentItemIds;
}
