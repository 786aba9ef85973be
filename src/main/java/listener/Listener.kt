package listener

// Only SdkStorage names it.
interface Listener
