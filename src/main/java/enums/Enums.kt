/*
 * Fixed value sets that widgets and campaigns choose from; Visibility is turned into Android view
 * constants by toVisibility.
 */
package enums

enum class Alignment { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER, NONE }

enum class DismissReason { DISMISS }

enum class Orientation { VERTICAL, HORIZONTAL }

enum class ViewAlignment { LEFT, RIGHT, CENTER, TOP, BOTTOM, NONE }

enum class ViewType { TEXT, FEEDBACK_TEXT, RATING, CUSTOM_RATING, VIDEO }

enum class RatingIconType { STAR }

enum class Visibility { VISIBLE, INVISIBLE, GONE }
