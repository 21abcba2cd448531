package moe.belravel.xml

import org.jdom2.Element
import org.jdom2.IllegalNameException

/**
 * A container class that wraps the [source] element named [name] of [document] and allows builder
 * functions to be called on it in-order to expand on it
 *
 * @param document the [XmlDocumentContainer] this element belongs to
 *
 * @param parent the container whose element this one is added to, or null for the root element
 *
 * @param isImplicit true when this container stands for the document's existing root element
 *
 * @property source with [isImplicit], the root of [document]; otherwise a new [Element] added as
 * the last child of [parent]'s element, or of the root when [parent] is null
 */
@XmlMarker
class XmlElementContainer(
        val document: XmlDocumentContainer,
        val name: String,
        val parent: XmlElementContainer? = null,
        isImplicit: Boolean = false
) {
    val source: Element = if (isImplicit) document.root else try {
        Element(name).also { (parent?.source ?: document.root).addContent(it) }
    } catch (e: IllegalNameException) {
        throw XmlBuilderException(name, e)
    }

    /**
     * Creates a child [XmlElementContainer] named after the receiver string and applies [container] to it
     *
     * @receiver [String]
     *
     * @return [XmlElementContainer]
     */
    @XmlMarker
    inline operator fun String.invoke(container: XmlElementContainer.() -> Unit = {}) =
            XmlElementContainer(document, this, this@XmlElementContainer).apply(container)

    /**
     * Exposes a way to apply multiple attributes to this element
     *
     * @receiver [XmlAttributesContainer]
     *
     * @return [XmlElementContainer]
     */
    @XmlMarker
    inline fun attributes(attributes: XmlAttributesContainer.() -> Unit) = XmlAttributesContainer(this, document).apply(attributes).parent
}
