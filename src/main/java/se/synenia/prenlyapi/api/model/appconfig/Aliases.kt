package se.synenia.prenlyapi.api.model.appconfig

/** The same JSON objects as the models the app keeps. */
typealias CustomTab = se.synenia.domain.model.CustomTab
typealias Favorites = se.synenia.storage.model.appconfig.Favorites
typealias InAppProduct = se.synenia.domain.model.InAppProducts
