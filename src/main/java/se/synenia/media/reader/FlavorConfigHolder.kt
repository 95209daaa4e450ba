package se.synenia.media.reader

import unnamed.FlavorConfig

/**
 * The flavor of this build, set by the application at start.
 */
object FlavorConfigHolder {
    lateinit var flavorConfig: FlavorConfig
}
