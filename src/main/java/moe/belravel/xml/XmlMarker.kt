package moe.belravel.xml

import kotlin.DslMarker

/**
 * Members of outer builder receivers can't be called implicitly inside nested DSL lambdas.
 */
@DslMarker
internal annotation class XmlMarker
