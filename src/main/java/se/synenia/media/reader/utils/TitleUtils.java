package se.synenia.media.reader.utils;

import java.text.Collator;
import java.util.List;

import se.synenia.domain.model.Title;

public final class TitleUtils {
    private TitleUtils() {
    }

    /**
     * Sorts in place by name, in the order of the device's language.
     */
    public static void sortTitles(List<Title> titles) {
        Collator collator = Collator.getInstance();
        titles.sort((a, b) -> collator.compare(a.getName(), b.getName()));
    }
}
