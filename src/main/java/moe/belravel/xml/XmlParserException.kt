/*
 * Wraps a failure met while parsing an XML entity, naming that entity and keeping the cause.
 */
package moe.belravel.xml

class XmlParserException(entity: String, cause: Throwable) : Exception(
        "belravel.xml encountered a problem when trying to parse \"$entity\", stacktrace:",
        cause
)
