/*
 * Unchecked IllegalStateException subclass carrying only a message; adds no fields.
 */
package app.inapp.error

internal class InAppException(message: String) : IllegalStateException(message)
