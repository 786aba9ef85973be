/*
 * Columns, in read order, for KEY_VALUE_STORE table queries.
 */
package contract

object KeyValueStoreContract {
    // The order EntityMapper.keyValueFromCursor reads: id, key, value, timestamp.
    fun getProjection(): Array<String> = arrayOf("_id", "key", "value", "timestamp")
}
