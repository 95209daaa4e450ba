package se.synenia.media.reader.screens.voiceselect.adapter.model

import se.synenia.tts.Voice

/** A row of the voice list. */
sealed interface VoiceSelectDisplayObject

data class HeaderDisplayObject(val text: String) : VoiceSelectDisplayObject

/** Says that the voice is still being downloaded. */
class DownloadDisplayObject : VoiceSelectDisplayObject

data class VoiceDisplayObject(val id: String, val name: String, val isActive: Boolean, val voice: Voice) : VoiceSelectDisplayObject
