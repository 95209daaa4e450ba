/*
 * Auth subtype with an optional Config; @Parcelize makes Config and Oauth2 Parcelable, so they can
 * be placed in a Bundle or Intent.
 */
package se.synenia.domain.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

class Spid(googleAnalytics: Boolean, useCaching: Boolean, val config: Config?) :
        Auth(googleAnalytics, useCaching) {

    @Parcelize
    data class Config(
        val apiEnvironment: String,
        val oauth2: Oauth2,
    ) : Parcelable

    @Parcelize
    data class Oauth2(
        val publicClientId: String,
        val serverClientId: String,
    ) : Parcelable
}
