/*
 * Exception types; NetworkApi throws AccountDisabledException on a 403 and ApiException on other
 * non-2xx answers.
 */
package exceptions

class ApiException(message: String) : Exception(message)

class AccountDisabledException(message: String) : Exception(message)

class InAppPositionException(message: String) : Exception(message)

class VideoCreationException(message: String) : Exception(message)

class WidgetCreationException(message: String) : Exception(message)
