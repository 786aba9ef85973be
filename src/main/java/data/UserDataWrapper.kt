/*
 * Gives typed reads from a loose map of user data.
 */
package data

class DataPayload(private val values: Map<String, Any?>) {
    /**
     * Null when the key is missing or holds a non-String value.
     */
    fun getString(key: String): String? = values[key] as? String

    @Suppress("UNCHECKED_CAST")
    fun getMap(key: String): Map<String, String>? = values[key] as? Map<String, String>
}

/**
 * User data handed to an immediate meta sync: "uid" and "identities" in its payload.
 */
class UserDataWrapper(val payload: DataPayload)
