/*
 * Marks the builder DSL so nested lambdas cannot implicitly call outer receivers.
 */
package moe.belravel.xml

@DslMarker
internal annotation class XmlMarker
