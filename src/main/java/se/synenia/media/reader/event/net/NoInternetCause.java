/*
 * The two causes a NoInternetConnectionEvent can carry: device offline, or server unreachable.
 */
package se.synenia.media.reader.event.net;

public enum NoInternetCause {
    NO_INTERNET,
    UNREACHABLE_SERVER
}
