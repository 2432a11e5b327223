/*
 * Read-only view of one feature image in three URL sizes, plus a flag for a placeholder image.
 */
package ca.zalvorio.hattrick.data;

public interface CardImage {
	public String getFeatureImageLargeUrl();
	public String getFeatureImageMediumUrl();
	public String getFeatureImageSmallUrl();
	public boolean getFeatureImageIsPlaceholder();
}
