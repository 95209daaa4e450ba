/*
 * Hosts the voice selection screen: it sets a content layout and places a new VoiceSelectFragment
 * into its content container.
 */
package se.synenia.media.reader.screens.voiceselect;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.BaseFragmentActivity;

public class VoiceSelectActivity extends BaseFragmentActivity {
    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_select);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager == null) return;

        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace removes any fragment already in the container, so only one voice list is shown.
        transaction.replace(R.id.content, new VoiceSelectFragment());
        transaction.commit();
    }
}
