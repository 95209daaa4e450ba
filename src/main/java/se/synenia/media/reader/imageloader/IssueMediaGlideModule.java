/*
 * Registers, ahead of Glide's built-in loaders, a loader that turns an IssueMediaThumbnail into an
 * InputStream. Each request is keyed by the model's string form, the issue id and media id. The
 * request is served by a Fetcher, which downloads the file into the thumbnail path if it is
 * missing and then opens it. The download uses the thumbnail id, or the media id when there is no
 * thumbnail id. The opened stream stays in the Fetcher until Glide calls cleanup.
 */
package se.synenia.media.reader.imageloader;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import se.synenia.media.reader.job.DownloadMediaJob;
import se.synenia.media.reader.utils.MediaThumbnailUtil;

/**
 * Lets Glide load IssueMediaThumbnail: the file in the issue's thumbnail directory, downloaded
 * from the media host when missing. Declared in the manifest (Glide's manifest modules).
 */
public class IssueMediaGlideModule implements GlideModule {
    /**
     * Leaves the builder untouched, so Glide's default options apply.
     */
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // prepend makes this loader the first one tried for IssueMediaThumbnail to InputStream,
        // ahead of any other registered for that pair.
        registry.prepend(IssueMediaThumbnail.class, InputStream.class, new ModelLoaderFactory<IssueMediaThumbnail, InputStream>() {
            @NonNull
            @Override
            public ModelLoader<IssueMediaThumbnail, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
                return new ModelLoader<IssueMediaThumbnail, InputStream>() {
                    @Override
                    public LoadData<InputStream> buildLoadData(@NonNull IssueMediaThumbnail model, int width, int height, @NonNull Options options) {
                        // The key ignores width and height, so the same file serves every
                        // requested size.
                        return new LoadData<>(new ObjectKey(model.toString()), new Fetcher(model));
                    }

                    @Override
                    public boolean handles(@NonNull IssueMediaThumbnail model) {
                        // Every IssueMediaThumbnail is accepted; there is no fallback to another
                        // loader.
                        return true;
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
    }

    private static final class Fetcher implements DataFetcher<InputStream> {
        private final IssueMediaThumbnail model;
        private InputStream stream = null;

        Fetcher(IssueMediaThumbnail model) {
            this.model = model;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            // Glide calls loadData off the main thread, so the download below runs synchronously
            // here.
            File file = new File(MediaThumbnailUtil.INSTANCE.getExistingThumbnailPath(model.issueIdentifier, model.media));
            try {
                if (!file.exists()) {
                    String id = model.media.getThumbnailId();
                    // A failed download surfaces as an IOException and is reported through
                    // onLoadFailed.
                    DownloadMediaJob.download(id == null ? model.media.getId() : id, file);
                }
                // The stream is held in a field so that cleanup can close it once Glide has
                // finished decoding.
                stream = new FileInputStream(file);
                callback.onDataReady(stream);
            } catch (IOException e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                // Nothing left to do with it.
            }
        }

        /**
         * Does nothing, so a download already in progress runs to the end even if the request is
         * cancelled.
         */
        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // Glide treats the data as local whether it was already on disk or was just
            // downloaded.
            return DataSource.LOCAL;
        }
    }
}
