package moe.belravel.xml

import org.jdom2.Attribute
import org.jdom2.Document
import org.jdom2.Element
import org.jdom2.xpath.XPathExpression

/**
 * A document representing an XML file.
 *
 * @param source the original document.
 */
@XmlMarker
data class ParserDocument(val source: Document) {

    /**
     * Captured once at construction, so later calls all start from the same root element. Equality
     * and hashing of this data class depend only on source.
     */
    val root: Element = source.rootElement

    /**
     * Invokes the [container] on the child element with the provided [tagName], if such a child exists.
     *
     * Example:
     *      val root = parse(File("example.xml")) {
     *          element("animeinfo") {
     *              elements(xpath(*, name("title"))) {
     *                  println(attributes.getValue("xml:lang") + " : " + value)
     *              }
     *          }
     *      }
     *
     * @param [tagName] a string that specifies the element to get.
     */
    @XmlMarker
    inline fun element(tagName: String, container: ParserElement.() -> Unit): ParserDocument {
        // Only the first direct child with this name is used. Grandchildren are never searched,
        // and nothing runs when no such child exists.
        if (root.getChild(tagName) != null) ParserElement(this, root.getChild(tagName), root).apply(container)
        return this
    }

    /**
     * Invokes the [container] on an element, or the first element from a list of many, specified by the [expression].
     *
     * Example:
     *      parse(File("example.xml")) {
     *          element(xpath(*, allOf(name("title"), level(1)))) {
     *              value // will print out the text of the first title element.
     *          }
     *      }
     *
     * @param [expression] the xpath expression.
     */
    @XmlMarker
    inline fun element(expression: XPathExpression<Element>, container: ParserElement.() -> Unit): ParserDocument {
        // Any matches after the first are ignored. An empty result leaves the container uninvoked.
        expression.evaluate(root).firstOrNull()?.let { ParserElement(this, it, root) }?.apply(container)
        return this
    }

    /**
     * Invokes the [container] on each of the elements specified by the [expression].
     *
     * Example:
     *      parse(File("example.xml")) {
     *          elements(xpath(*, name("title"))) {
     *              println(attributes.getValue("xml:lang") + " : " + value)
     *          }
     *      }
     *
     * @param [expression] the xpath expression.
     */
    @XmlMarker
    inline fun elements(expression: XPathExpression<Element>, container: ParserElement.() -> Unit): ParserDocument {
        // Each match gets its own ParserElement wrapper, in the order the expression returns them.
        // No matches means the container never runs.
        expression.evaluate(root).forEach { ParserElement(this, it, root).apply(container) }
        return this
    }

    /**
     * Invokes the [container] on each of the direct children of this document.
     *
     * Example:
     *      parse(File("example.xml")) {
     *          elements {
     *              println(attributes.getValue("xml:lang") + " : " + value)
     *          }
     *      }
     */
    @XmlMarker
    inline fun elements(container: ParserElement.() -> Unit): ParserDocument {
        // Only direct children of the root are visited, not deeper descendants.
        root.children.forEach { ParserElement(this, it, root).apply(container) }
        return this
    }

    /**
     * Invokes the [container] on each of the direct children with the given [tagName] of this document.
     *
     * Example:
     *      parse(File("example.xml")) {
     *          elements("title") {
     *              println(attributes.getValue("xml:lang") + " : " + value)
     *          }
     *      }
     *
     * @param [tagName] a string that specifies the element to get.
     */
    @XmlMarker
    inline fun elements(tagName: String, container: ParserElement.() -> Unit): ParserDocument {
        // JDOM's element name here is the local name, so a namespace prefix in tagName never
        // matches.
        root.children.filter { it.name == tagName }.forEach { ParserElement(this, it, root).apply(container) }
        return this
    }

    /**
     * Invokes the [container] on each of the direct children with any of the given [tagNames] of this document.
     *
     * Example:
     *      parse(File("example.xml")) {
     *          elements("genre") {
     *              println(attributes.getValue("xml:lang") + " : " + value)
     *          }
     *      }
     *
     * @param [tagNames] the names of the elements to get.
     */
    @XmlMarker
    inline fun elements(vararg tagNames: String, container: ParserElement.() -> Unit): ParserDocument {
        // Passing no tagNames filters out every child, so the container never runs.
        root.children.filter { tagNames.contains(it.name) }.forEach { ParserElement(this, it, root).apply(container) }
        return this
    }


    /**
     * Invokes the [container] on the attribute that has the given [name], if such an attribute exists.
     *
     * Example:
     *      parse(File("example.xml")) {
     *          attribute("src") {
     *              println(value)
     *          }
     *      }
     *
     * @param [name] a string that specifies the attribute's name.
     */
    @XmlMarker
    inline fun attribute(name: String, container: ParserAttribute.() -> Unit): ParserDocument {
        // The existence check runs first, so the attribute of that local name is only taken when present.
        if (root.attributes.any { it.name == name }) ParserAttribute(this, root.attributes.first { it.name == name }, root).apply(container)
        return this
    }

    /**
     * Invokes the [container] on the attribute that has the given [attribute] values.
     *
     * The [container] is only invoked if both the attribute's name and value are the same as the ones provided.
     *
     * Example:
     *      parse(File("example.xml")) {
     *          attribute("id" to 2) {
     *              println(value)
     *          }
     *      }
     *
     * @param [attribute] a pair with the same values as the attribute desired.
     */
    @XmlMarker
    inline fun <V : Any> attribute(attribute: Pair<String, V>, container: ParserAttribute.() -> Unit): ParserDocument {
        val (name, value) = attribute
        // The value is compared as text via toString. For example, "id" to 2 matches id="2" but
        // not id="02" or id="2.0".
        if (root.attributes.any { it.name == name } && root.attributes.first { it.name == name }.value == value.toString()) {
            ParserAttribute(this, root.attributes.first { it.name == name }, root).apply(container)
        }
        return this
    }

    /**
     * Invokes the [container] on an attribute, or the first attribute from a list of many, specified by the
     * [expression].
     *
     * Example:
     *      parse(File("example.xml")) {
     *          attribute(xpath(*, anyOf(name("id"), name("src")))) {
     *              println(value)
     *          }
     *      }
     *
     * @param [expression] the xpath expression.
     */
    @XmlMarker
    inline fun attribute(expression: XPathExpression<Attribute>, container: ParserAttribute.() -> Unit): ParserDocument {
        // Only the first attribute returned by the expression is passed to the container. No match
        // means nothing runs.
        expression.evaluate(root).firstOrNull()?.let { ParserAttribute(this, it, root) }?.apply(container)
        return this
    }

    /**
     * Invokes the [container] on each of the attributes specified by the [expression].
     *
     * Example:
     *      parse(File("example.xml")) {
     *          attributes(xpath(*, anyOf(name("id"), name("src")))) {
     *              println(value)
     *          }
     *      }
     *
     * @param [expression] the xpath expression.
     */
    @XmlMarker
    inline fun attributes(expression: XPathExpression<Attribute>, container: ParserAttribute.() -> Unit): ParserDocument {
        expression.evaluate(root).forEach { ParserAttribute(this, it, root).apply(container) }
        return this
    }

    /**
     * Invokes the [container] on an instance of a [ParserAttributes] for the parsing of all the attributes this
     * element contains.
     *
     * Example:
     *      parse(File("example.xml")) {
     *          attributes {
     *              println(named("key"))
     *          }
     *      }
     */
    @XmlMarker
    inline fun attributes(container: ParserAttributes.() -> Unit): ParserDocument {
        // Both maps are keyed by the attribute's local name. If two attributes share a local name
        // across namespaces, associate keeps the last one.
        val values = root.attributes.associate { it.name to it.value }
        val objects = root.attributes.associateBy { it.name }

        // The container always runs here, even when the root has no attributes and both maps are
        // empty.
        ParserAttributes(
            this,
            root,
            values,
            objects
        ).apply(container)
        return this
    }

    /**
     * Invokes the [container] on an instance of a [ParserAttributes] for the parsing of the attributes with the given
     * [names] this element contains.
     *
     * Example:
     *      parse(File("example.xml")) {
     *          attributes("key") {
     *              println(named("key"))
     *          }
     *      }
     *
     * @param [names] an array containing all the names of the attributes to look for.
     */
    @XmlMarker
    inline fun attributes(vararg names: String, container: ParserAttributes.() -> Unit): ParserDocument {
        // Requested names that are absent are simply missing from the maps. The container still
        // runs, possibly with empty maps.
        val foundAttributes = root.attributes.filter { names.contains(it.name) }

        val values = foundAttributes.associate { it.name to it.value }
        val objects = foundAttributes.associateBy { it.name }

        ParserAttributes(
            this,
            root,
            values,
            objects
        ).apply(container)
        return this
    }

    /**
     * Invokes the [container] on an instance of [ParserAttributes] for the parsing of the given [attributes] this
     * element contains.
     *
     * Only attributes that contain the exact same values as the ones provided are included.
     *
     * Example:
     *      parse(File("example.xml")) {
     *          attributes("key" to "value") {
     *              println(named("key"))
     *          }
     *      }
     *
     * @param [attributes] the attributes to look for.
     */
    @XmlMarker
    inline fun <V : Any> attributes(
        vararg attributes: Pair<String, V>,
        container: ParserAttributes.() -> Unit
    ): ParserDocument {
        // A pair is kept only if the attribute exists and its text equals the pair's value. For
        // example, ("id" to 2, "src" to "a") against id="2" src="b" keeps only id. Repeated names
        // collapse into one map entry.
        val foundAttributes = attributes.filter { (name, value) ->
            root.attributes.any { it.name == name } && root.attributes.first { it.name == name }.value == value.toString()
        }.map { (name, _) -> root.attributes.first { it.name == name } }

        val values = foundAttributes.associate { it.name to it.value }
        val objects = foundAttributes.associateBy { it.name }

        // This runs even when no pair matched, leaving the container with empty maps.
        ParserAttributes(
            this,
            root,
            values,
            objects
        ).apply(container)
        // Returning the same document lets calls be chained.
        return this
    }
}
