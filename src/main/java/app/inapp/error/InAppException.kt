package app.inapp.error

/**
 * Thrown for in-app failures; code catching IllegalStateException also catches it.
 */
internal class InAppException(exception: String) : IllegalStateException(exception)
