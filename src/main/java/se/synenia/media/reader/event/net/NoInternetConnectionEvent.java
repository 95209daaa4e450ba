package se.synenia.media.reader.event.net;

import se.synenia.media.reader.utils.ConnectivityUtils;

/**
 * A server call got no answer: the device is offline, or the server can't be reached.
 */
public class NoInternetConnectionEvent {
    public final NoInternetCause cause;

    private NoInternetConnectionEvent(NoInternetCause cause) {
        this.cause = cause;
    }

    public static NoInternetConnectionEvent unreachableServer() {
        return new NoInternetConnectionEvent(NoInternetCause.UNREACHABLE_SERVER);
    }

    /**
     * The cause as the device's connectivity tells it.
     */
    public static NoInternetConnectionEvent autoDetermineCause() {
        return new NoInternetConnectionEvent(ConnectivityUtils.isConnectedToInternet()
                ? NoInternetCause.UNREACHABLE_SERVER : NoInternetCause.NO_INTERNET);
    }
}
