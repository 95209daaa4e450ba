package se.synenia.domain.consentmanagement

/**
 * Consent management: the app features that need the user's consent, named by [Feature.id] in the
 * app config's CMP.
 */
object Cmp {
    enum class Feature(val id: String) {
        RECURRING_RATING_REQUEST("recurring_rating_request"),
        FIREBASE_ANALYTICS("firebase_analytics"),
        MATOMO_ANALYTICS("matomo_analytics"),
        YOUTUBE("youtube"),
        VIMEO("vimeo"),
    }
}
