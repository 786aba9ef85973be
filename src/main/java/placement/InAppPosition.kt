/*
 * Where an in-app sits on screen; these values also key the queued nudges in InAppCache.
 */
package placement

enum class InAppPosition { TOP, BOTTOM, BOTTOM_LEFT, BOTTOM_RIGHT, NONE }
