/*
 * selection holds ? placeholders that args fill in order.
 */
package query

class WhereClause(val selection: String, val args: Array<String>)

class QueryParams(val projection: Array<String>, val whereClause: WhereClause?)
