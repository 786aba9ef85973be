/*
 * Lookups for user attributes: which standard names stand for identifiers, and which type a value
 * counts as.
 */
package attributes

import model.AttributeDataType

object AttributeMapping {
    private val nameMapping = mapOf(
        "USER_ATTRIBUTE_UNIQUE_ID" to "uid",
        "USER_ATTRIBUTE_USER_EMAIL" to "email",
        "USER_ATTRIBUTE_USER_MOBILE" to "mobile",
    )

    // Standard user-attribute names and the identifier names they stand for.
    fun getNameMapping(): Map<String, String> = nameMapping
}

object AttributeTypeUtils {
    /**
     * Int, Long, Double and other Number subtypes all give NUMBER; lists, maps and anything else
     * give OTHER.
     */
    fun getDataType(value: Any): AttributeDataType = when (value) {
        is String -> AttributeDataType.STRING
        is Number -> AttributeDataType.NUMBER
        is Boolean -> AttributeDataType.BOOLEAN
        else -> AttributeDataType.OTHER
    }
}
