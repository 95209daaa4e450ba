/*
 * Implemented by components whose header text can be set from outside.
 */
package se.synenia.media.reader.widget.startpage;

public interface StartPageComponentWithHeader {
    void setHeaderText(String text);
}
