/*
 * Builds Identifiers, either from parts or from an immediate sync's user data.
 */
package mappers

import data.UserDataWrapper
import identity.Identifiers

fun identifiers(uid: String?, identities: Map<String, String>?, anonymousId: String?): Identifiers =
    Identifiers(uid, identities, anonymousId)

/**
 * anonymousId is always null here.
 */
fun identifiersFromUserData(userData: UserDataWrapper): Identifiers =
    identifiers(userData.payload.getString("uid"), userData.payload.getMap("identities"), null)
