/*
 * Who the user is: uid, named identities and anonymous id, each optional.
 */
package identity

// Only SdkStorage names it.
class Identity

data class Identifiers(val uid: String?, val identities: Map<String, String>?, val anonymousId: String?)
