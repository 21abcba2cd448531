/*
 * Wraps a failure met while building an XML entity, naming that entity and keeping the cause.
 */
package moe.belravel.xml

class XmlBuilderException(entity: String, cause: Throwable) : Exception(
        "belravel.xml encountered a problem when trying to create \"$entity\", stacktrace:",
        cause
)
