/*
 * Immutable row shapes for five of DbAdapter's tables, with fields in each table's column order;
 * AttributeEntity leaves out the _id column.
 */
package entity

import org.json.JSONObject

data class AttributeEntity(val name: String, val value: String, val lastTrackedTime: Long, val dataType: String)

data class BatchEntity(val id: Long, val payload: JSONObject, val retryCount: Int, val retryReason: String)

data class DataPointEntity(val id: Long, val time: Long, val details: String)

data class InboxEntity(
    val id: Long,
    val message: String,
    val time: Long,
    val clicked: Int,
    val ttl: Long,
    val tag: String,
    val campaignId: String,
)

/**
 * Field order matches KeyValueStoreContract's projection.
 */
data class KeyValueEntity(val id: Long, val key: String, val value: String, val timestamp: Long)
