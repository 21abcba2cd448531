package moe.belravel.xml

import org.jdom2.Attribute
import org.jdom2.Element
import org.jdom2.output.Format
import org.jdom2.output.XMLOutputter
import org.jdom2.xpath.XPathExpression

/**
 * Equality and hashing cover document, source and parent. For matches found by XPath, parent is
 * this element's source, not necessarily the JDOM parent of the match.
 */
@XmlMarker
data class ParserElement(val document: ParserDocument, val source: Element, val parent: Element) {
    /**
     * Creates a new [ParserElement] for the first child element matched by the given [tagName].
     * In addition, the [container] lambda is invoked on the [ParserElement] created.
     */
    @XmlMarker
    inline fun element(tagName: String, container: ParserElement.() -> Unit): ParserElement {
        // JDOM getChild(name) matches only elements in no namespace. The elements(tagName)
        // overloads compare local names and ignore namespaces.
        if (this.source.getChild(tagName) != null) {
            ParserElement(this.document, this.source.getChild(tagName), this.source).container()
        }
        // Returns this element, not the child, so further calls chain on the same level.
        return this
    }

    /**
     * Creates a new [ParserElement] for the first element matched by the given [expression].
     * In addition, the [container] lambda is invoked on the [ParserElement] created.
     */
    @XmlMarker
    inline fun element(expression: XPathExpression<Element>, container: ParserElement.() -> Unit): ParserElement {
        // Only the first match in the evaluated list is used. An empty result skips container.
        expression.evaluate(this.source).firstOrNull()?.let {
            // Parent is this.source even when the expression selects a node outside the direct
            // children.
            ParserElement(this.document, it, this.source).container()
        }
        return this
    }

    /**
     * Creates a new [ParserElement] for all elements matched by the given [expression].
     * In addition, the [container] lambda is invoked on the [ParserElement] created.
     */
    @XmlMarker
    inline fun elements(expression: XPathExpression<Element>, container: ParserElement.() -> Unit): ParserElement {
        expression.evaluate(this.source).forEach {
            ParserElement(this.document, it, this.source).container()
        }
        return this
    }

    /**
     * Creates a new [ParserElement] for all elements that are children of this [ParserElement].
     * In addition, the [container] lambda is invoked on the [ParserElement] created.
     */
    @XmlMarker
    inline fun elements(container: ParserElement.() -> Unit): ParserElement {
        // JDOM children holds only child elements, so text and comments are never visited.
        this.source.children.forEach {
            ParserElement(this.document, it, this.source).container()
        }
        return this
    }

    /**
     * Creates a new [ParserElement] for all of the elements that are children of this [ParserElement] and match the
     * [tagName] given.
     * In addition, the [container] lambda is invoked on the [ParserElement] created.
     */
    @XmlMarker
    inline fun elements(tagName: String, container: ParserElement.() -> Unit): ParserElement {
        this.source
                .children
                .filter { it.name == tagName }
                .forEach {
                    ParserElement(this.document, it, this.source).container()
                }
        return this
    }

    /**
     * Creates a new [ParserElement] for all of the elements that are children of this [ParserElement] and match the
     * [tagNames] given.
     * In addition, the [container] lambda is invoked on the [ParserElement] created.
     */
    @XmlMarker
    inline fun elements(vararg tagNames: String, container: ParserElement.() -> Unit): ParserElement {
        this.source
                .children
                .filter { it.name in tagNames }
                .forEach {
                    ParserElement(this.document, it, this.source).container()
                }
        return this
    }

    /**
     * Creates a new [ParserAttribute] for the attribute matched by the given [name].
     * In addition, the [container] lambda is invoked on the [ParserAttribute] created.
     */
    @XmlMarker
    inline fun attribute(name: String, container: ParserAttribute.() -> Unit): ParserElement {
        // The presence check compares local names only.
        if (this.source.attributes.any { it.name == name }) {
            ParserAttribute(this.document, this.source.attributes.first { it.name == name }, this.source).container()
        }
        return this
    }

    /**
     * Creates a new [ParserAttribute] for the attribute matched by the pair given.
     * In addition, the [container] lambda is invoked on the [ParserAttribute] created.
     */
    @XmlMarker
    inline fun <V> attribute(attribute: Pair<String, V>, container: ParserAttribute.() -> Unit): ParserElement {
        val (name, value) = attribute
        if (this.source.attributes.any { it.name == name }) {
            // The expected value is compared through toString, so the pair "count" to 3
            // matches "3" but not "03". A null value matches only the literal text "null".
            if (this.source.attributes.first { it.name == name }.value == value.toString()) {
                ParserAttribute(this.document, this.source.attributes.first { it.name == name }, this.source).container()
            }
        }

        return this
    }


    /**
     * Creates a new [ParserAttribute] for the first attribute that matches the given [expression].
     * In addition, the [container] lambda is invoked on the [ParserAttribute] created.
     */
    @XmlMarker
    inline fun attribute(expression: XPathExpression<Attribute>, container: ParserAttribute.() -> Unit): ParserElement {
        expression.evaluate(this.source).firstOrNull()?.let {
            ParserAttribute(this.document, it, this.source).container()
        }
        return this
    }

    /**
     * Creates a new [ParserAttribute] for the all of the attributes that match the given [expression].
     * In addition, the [container] lambda is invoked on the [ParserAttribute] created.
     */
    @XmlMarker
    inline fun attributes(expression: XPathExpression<Attribute>, container: ParserAttribute.() -> Unit): ParserElement {
        expression.evaluate(this.source).forEach {
            ParserAttribute(this.document, it, this.source).container()
        }
        return this
    }

    /**
     * Creates a new [ParserAttributes] for all of the attributes of this [ParserElement].
     * In addition, the [container] lambda is invoked on the [ParserAttributes] created.
     */
    @XmlMarker
    inline fun attributes(container: ParserAttributes.() -> Unit): ParserElement {
        val allAttributes = this.source.attributes
        // This map holds name to text value; the next holds name to Attribute. If two attributes
        // share a local name in different namespaces, toMap keeps the last one.
        val values = allAttributes.map { it.name to it.value }.toMap()
        val objects = allAttributes.map { it.name to it }.toMap()
        ParserAttributes(this.document, this.source, values, objects).container()
        return this
    }

    /**
     * Creates a new [ParserAttributes] for the attributes of this [ParserElement], but only
     * for those that match the [names] given.
     * In addition, the [container] lambda is invoked on the [ParserAttributes] created.
     */
    @XmlMarker
    inline fun attributes(vararg names: String, container: ParserAttributes.() -> Unit): ParserElement {
        // With no names given, both maps are empty, but container is still invoked.
        val foundAttributes = this.source.attributes.filter { it.name in names }
        val values = foundAttributes.map { it.name to it.value }.toMap()
        val objects = foundAttributes.map { it.name to it }.toMap()
        ParserAttributes(this.document, this.source, values, objects).container()
        return this
    }

    /**
     * Creates a new [ParserAttributes] for the attributes of this [ParserElement], but only
     * for those that match the [attributes] given.
     * In addition, the [container] lambda is invoked on the [ParserAttributes] created.
     */
    @XmlMarker
    inline fun <V> attributes(vararg attributes: Pair<String, V>, container: ParserAttributes.() -> Unit): ParserElement {
        // Keeps only pairs whose attribute exists and whose text equals the value's toString.
        // Results follow the order of the pairs given, and a repeated name collapses to one map
        // entry.
        val foundAttributes = attributes.filter { when {
            it.first in this.source.attributes.map { it.name } ->
                this.source.attributes.first { a -> a.name == it.first }.value == it.second.toString()
            else -> false
        } }.map { this.source.attributes.first { a -> a.name == it.first } }
        val values = foundAttributes.map { it.name to it.value }.toMap()
        val objects = foundAttributes.map { it.name to it }.toMap()
        ParserAttributes(this.document, this.source, values, objects).container()
        return this
    }

    /**
     * Prints only this element's subtree, pretty-formatted, with no XML declaration or encoding
     * line.
     */
    override fun toString(): String {
        return XMLOutputter(Format
                .getPrettyFormat()
                .setOmitDeclaration(true)
                .setOmitEncoding(true)).outputString(this.source)
    }
}
