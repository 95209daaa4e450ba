/*
 * A stateless singleton of media helpers: it builds the base URL for fetching media, checks files
 * on local storage and reads a whole stream into a UTF-8 string.
 */
package se.synenia.media.reader.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

import se.synenia.media.reader.Config;
import se.synenia.media.reader.net.SyneniaContentApi;

public final class PrenlyMediaUtils {

    @NotNull
    public static final PrenlyMediaUtils INSTANCE;

    /**
     * Uses the media host if one is set, otherwise the JSON-RPC base URL; -1 means no id is
     * appended. For example, host "h" and id 42 give "h/api/v2/media/get/42/".
     */
    @NotNull
    public final String getPrenlyMediaBaseUrl(int mediaId) {
        String basePath;
        String mediaHostUrl = SyneniaContentApi.getMediaHost();

        if (mediaHostUrl != null) {
            basePath = mediaHostUrl + "/api/v2/media/get/";
        } else {
            basePath = Config.baseJsonRpcUrl + "media/get/";
        }

        return mediaId != -1 ? basePath + mediaId + "/" : basePath;
    }

    private PrenlyMediaUtils() {
    }


    /**
     * Returns 0 both for a missing path and for a directory.
     */
    public final long getMediaFileSize(@NotNull String path) {
        File file = new File(path);

        return file.isFile() ? file.length() : 0;

    }


    public final boolean mediaExists(@NotNull String path) {
        File f = new File(path);
        return f.exists();

    }


    /**
     * Reads in 1024-byte chunks until read returns -1. Any IOException discards the partial data
     * and returns "". The stream is not closed here.
     */
    @NotNull
    public final String readString(@NotNull InputStream inputStream) {
        String result;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            int length;

            while (true) {
                length = inputStream.read(buffer);
                if (length == -1) {
                    break;
                }
                bytes.write(buffer, 0, length);
            }

            result = bytes.toString("UTF-8");
        } catch (IOException e) {
            result = "";
        }

        return result;
    }


    static {
        INSTANCE = new PrenlyMediaUtils();
    }

}
