package se.synenia.media.reader.utils;

import android.text.format.Formatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;

import se.synenia.domain.model.AppConfig;
import se.synenia.domain.model.Article;
import se.synenia.domain.model.DomainJson;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueMetaData;
import se.synenia.domain.model.ReplicaSpread;
import se.synenia.media.reader.activity.SyneniaReaderApplication;

import timber.log.Timber;

/**
 * The app's files: issues by title and issue id (with their articles, media and thumbnails), templates,
 * document schemas, start pages, the app config, the titles and title groups and the custom content,
 * as the server sent them, under the app's files directory. Directory paths end with a separator.
 */
public final class StorageUtils {
    private static final String ISSUE_FILE = "issue.json";
    private static final String ARTICLES_FILE = "articles.json";

    private StorageUtils() {
    }

    private static File root() {
        return SyneniaReaderApplication.getContext().getFilesDir();
    }

    private static File issueDir(IssueIdentifier identifier) {
        return new File(root(), "issues/" + identifier.getTitleId() + "/" + identifier.getIssueId());
    }

    public static Issue loadIssueFromDisk(IssueIdentifier identifier) throws FileNotFoundException {
        File file = new File(issueDir(identifier), ISSUE_FILE);
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        try {
            return Issue.readJson(read(file));
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    public static void saveIssueToDisk(IssueIdentifier identifier, String json) {
        write(new File(issueDir(identifier), ISSUE_FILE), json);
    }

    /**
     * @return the issue's articles as last saved, none when there are none
     */
    public static List<Article> getArticlesFromDisk(IssueIdentifier identifier) throws FileNotFoundException {
        File file = new File(issueDir(identifier), ARTICLES_FILE);
        try {
            return file.exists() ? DomainJson.mapper.readValue(file, new TypeReference<List<Article>>() {}) : new ArrayList<>();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    public static void saveArticlesToDisk(IssueIdentifier identifier, List<Article> articles) throws IOException {
        write(new File(issueDir(identifier), ARTICLES_FILE), DomainJson.mapper.writeValueAsString(articles));
    }

    /**
     * @return the meta of the issue saved on disk, null when it is not there
     */
    public static IssueMetaData loadIssueMetaFromDisk(IssueIdentifier identifier) throws FileNotFoundException {
        if (!new File(issueDir(identifier), ISSUE_FILE).exists()) {
            return null;
        }
        Issue issue = loadIssueFromDisk(identifier);
        int pages = 0;
        for (ReplicaSpread spread : issue.getReplicaSpreads()) {
            pages += spread.getPages().size();
        }
        return new IssueMetaData(issue.getId(), issue.getTitleId(), issue.getName(), issue.getPublicationDate(), pages,
                issue.getArticles().size());
    }

    /**
     * @return where the issue's page images are kept, by media id
     */
    public static String getMediaDir(IssueIdentifier identifier) {
        return dir(new File(issueDir(identifier), "media"));
    }

    /**
     * @return where the media of one article (or section) are kept, by media id
     */
    public static String getArticleMediaDir(IssueIdentifier identifier, String articleFolder) {
        return dir(new File(issueDir(identifier), "articles/" + articleFolder));
    }

    public static String getThumbnailDir(IssueIdentifier identifier) {
        return dir(new File(issueDir(identifier), "thumbnails"));
    }

    /**
     * @return the unpacked files of a title's template
     */
    public static String getTemplateDir(int titleId, String checksum) {
        return dir(new File(root(), "templates/" + titleId + "/" + checksum));
    }

    public static boolean isTemplateDownloaded(int titleId, String checksum) {
        return new File(getTemplateDir(titleId, checksum)).isDirectory();
    }

    /**
     * @return the file of a document schema, by its checksum
     */
    public static File getDocumentSchemaFile(String checksum) {
        return new File(root(), "schemas/" + checksum);
    }

    /**
     * @return the files (images) of the start page with the checksum
     */
    public static String getStartpageDir(String checksum) {
        return dir(new File(root(), "startpages/" + checksum));
    }

    /**
     * Deletes the files of every start page but the one with the checksum.
     */
    public static void deleteStartPagesExcept(String checksum) {
        File[] pages = new File(root(), "startpages").listFiles();
        for (File page : pages == null ? new File[0] : pages) {
            if (!page.getName().equals(checksum)) {
                deleteDirectory(page);
            }
        }
    }

    public static void deleteIssue(IssueIdentifier identifier) {
        deleteDirectory(issueDir(identifier));
    }

    /**
     * Deletes every issue on the device.
     */
    public static void deleteAllTitlesOnDisk() {
        deleteDirectory(new File(root(), "issues"));
    }

    /**
     * @return the size of the issues on the device, e.g. "12 MB"
     */
    public static String getIssuesStorageSizeInFormat() {
        return Formatter.formatShortFileSize(SyneniaReaderApplication.getContext(), size(new File(root(), "issues")));
    }

    /**
     * @return the stored app config's JSON, null when there is none
     */
    public static String loadAppConfig() {
        return readOrNull("app_config.json");
    }

    public static void saveAppConfig(AppConfig appConfig) {
        try {
            write(new File(root(), "app_config.json"), DomainJson.mapper.writeValueAsString(appConfig));
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    public static String loadTitlesList() {
        return readOrNull("titles.json");
    }

    public static void saveTitlesList(String json) {
        write(new File(root(), "titles.json"), json);
    }

    public static String loadTitleGroupList() {
        return readOrNull("title_groups.json");
    }

    public static void saveTitleGroupList(String json) {
        write(new File(root(), "title_groups.json"), json);
    }

    public static String loadCustomContent() throws IOException {
        return read(new File(root(), "custom_content.json"));
    }

    public static void saveCustomContent(String json) {
        write(new File(root(), "custom_content.json"), json);
    }

    private static String readOrNull(String name) {
        File file = new File(root(), name);
        try {
            return file.exists() ? read(file) : null;
        } catch (IOException e) {
            Timber.e(e);
            return null;
        }
    }

    private static String dir(File dir) {
        return dir.getPath() + File.separator;
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        long size = file.isFile() ? file.length() : 0;
        for (File child : children == null ? new File[0] : children) {
            size += size(child);
        }
        return size;
    }

    public static void deleteDirectory(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            deleteDirectory(child);
        }
        file.delete();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String content) {
        file.getParentFile().mkdirs();
        try {
            // Written aside, then moved in whole: a reader of the file meanwhile sees no half of it.
            Path written = Files.write(Files.createTempFile(file.getParentFile().toPath(), file.getName(), null),
                    content.getBytes(StandardCharsets.UTF_8));
            Files.move(written, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Timber.e(e);
        }
    }
}
