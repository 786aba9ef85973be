/*
 * A bare open base type that every in-app action, such as FinishableAction, extends.
 */
package action

open class Action
