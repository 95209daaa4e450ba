package se.synenia.storage.model.appconfig

/**
 * The consent-management platforms the app config may name, by their JSON id.
 */
enum class CmpType(val id: String) {
    DIDOMI_CMP("didomi"),
}
