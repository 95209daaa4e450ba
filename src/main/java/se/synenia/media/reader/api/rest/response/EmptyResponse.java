package se.synenia.media.reader.api.rest.response;

/**
 * The answer of a call whose success carries no data.
 */
public final class EmptyResponse {
}
