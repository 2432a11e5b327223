/*
 * A request body type that the API mapper writes as an empty JSON object.
 */
package ca.zalvorio.hattrick.api;

public class EmptyRequest {
}
