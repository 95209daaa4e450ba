package se.synenia.media.reader.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import se.synenia.domain.model.AppConfig;
import se.synenia.domain.model.DomainJson;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.media.reader.activity.SyneniaReaderApplication;

import timber.log.Timber;

/**
 * The app's files: issues by title and issue id, the app config, the titles and title groups and the
 * custom content, as the server sent them, under the app's files directory.
 */
public final class StorageUtils {
    private static final String ISSUE_FILE = "issue.json";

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

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String content) {
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Timber.e(e);
        }
    }
}
