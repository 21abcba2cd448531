package moe.belravel.xml

// ===============
//  Xml [ Classes ]
// ===============

/**
 * Contains the [transformer] of [document], and it's functions.
 */
@XmlMarker
class XmlTransformerContainer(val document: XmlDocumentContainer) {
    /**
     * Clears the [Transformer] of it's parameters.
     */
    @XmlMarker
    fun clearParameters() = document.transformer.clearParameters()

    /**
     * Sets the [value] to this [name] parameter.
     */
    @XmlMarker
    inline fun <V: Any?> parameter(name: String, value: Any.() -> V) =
            document.transformer.setParameter(name, Any().value())

    /**
     * Sets the [value] to this output property, or format, for the [Transformer] of this [document].
     */
    @XmlMarker
    inline fun property(name: String, value: String.() -> String) =
            document.transformer.setOutputProperty(name, String().value())

    /**
     * Sets the [value] to this output property, or format, for the [Transformer] of this [document].
     */
    @XmlMarker
    fun property(name: String, value: String) = document.transformer.setOutputProperty(name, value)

    /**
     * Shows the root followed by the transformer's output properties in parentheses. Values set
     * through parameter() are not output properties, so they do not appear in this string.
     */
    override fun toString(): String =
            "${document.root}(${document.transformer.outputProperties})"
}
