package ca.zalvorio.hattrick.data;

/**
 * Immutable pair of a share's expiry time and who shared it. Either value may be null.
 */
public class ShareDescription {
	/**
	 * When the share will expire
	  */
	public final Long expireTime;
	/**
	 * Who shared this content
	 */
	public final String sharedBy;

	public ShareDescription(Long expireTime, String sharedBy) {
		this.expireTime = expireTime;
		this.sharedBy = sharedBy;
	}
}
