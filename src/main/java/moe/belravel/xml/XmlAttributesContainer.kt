/*
 * Writes attributes onto the element held by parent.source. Every setter turns the value into text
 * with toString, sets it under the given name, then reads the resulting Attribute back by that
 * name and returns it, so setting a name twice replaces the earlier value.
 */
package moe.belravel.xml

import org.jdom2.Attribute

@XmlMarker
class XmlAttributesContainer(val parent: XmlElementContainer, val document: XmlDocumentContainer) {
    @XmlMarker
    inline operator fun <V : Any> String.invoke(value: Any.() -> V): Attribute {
        // The lambda gets a fresh Any() as its receiver, so only its return value matters.
        parent.source.setAttribute(this, value(Any()).toString())
        return parent.source.getAttribute(this)
    }

    @XmlMarker
    inline fun <V : Any> attribute(name: String, value: Any.() -> V): Attribute {
        parent.source.setAttribute(name, value(Any()).toString())
        return parent.source.getAttribute(name)
    }

    @XmlMarker
    fun <V : Any> attribute(name: String, value: V): Attribute {
        parent.source.setAttribute(name, value.toString())
        return parent.source.getAttribute(name)
    }

    override fun toString(): String {
        return buildString {
            append(parent.name).append('(')
            // For example, attributes id=7 and lang=en on an element named item give item([id:7],
            // [lang:en]).
            append(parent.source.attributes.joinToString(transform = { buildString {append('['); append(it.name); append(':'); append(it.value); append(']') } }))
            append(')')
        }
    }
}
