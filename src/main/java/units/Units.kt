package units

// A percentage of the parent dimension in pixels, truncated: 25 of 400 gives 100.
fun transformToPx(percent: Number, parentDimension: Int): Int = (percent.toDouble() * parentDimension / 100).toInt()
