package se.synenia.media.reader.talkbackmanager

import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import se.synenia.media.reader.activity.SyneniaReaderApplication

/**
 * Spoken announcements for users of a screen reader.
 */
object TalkbackManager {
    /** Announces the text when accessibility services are on. */
    fun talkback(text: String) {
        val manager = SyneniaReaderApplication.getContext().getSystemService(AccessibilityManager::class.java)
        if (manager?.isEnabled == true) {
            manager.sendAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT).apply { this.text.add(text) })
        }
    }
}
