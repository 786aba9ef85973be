package exception

// Only SdkStorage names it.
class SdkException(message: String) : Exception(message)
