/*
 * Wraps an update body so MySeriesSerializer can nest it under a single key.
 */
package ca.zalvorio.hattrick.api.myseries;

public class MySeriesRequest {

	MySeriesCall.MySeriesUpdateBody mBody;

	public MySeriesRequest(MySeriesCall.MySeriesUpdateBody body) {
		mBody = body;
	}
}
