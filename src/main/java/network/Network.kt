package network

// Only SdkStorage names it.
class Network
