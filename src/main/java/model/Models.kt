/*
 * Small value types; Dimensions is mutable, so changing a shared instance in one place changes it
 * for every holder.
 */
package model

data class DeviceAttribute(val name: String, val value: String)

data class UserAttribute(val name: String, val value: Any)

enum class AttributeDataType { STRING, NUMBER, BOOLEAN, OTHER }

enum class SyncType { IMMEDIATE, APP_OPEN }

data class Dimensions(var width: Int, var height: Int)

// Types that only SdkStorage names.
class Campaign

class DeviceState

class InAppState

class SessionInfo
