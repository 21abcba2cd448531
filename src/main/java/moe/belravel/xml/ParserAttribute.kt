/*
 * Holds a JDOM attribute, a JDOM element and a parser document; data-class equality compares all
 * three.
 */
package moe.belravel.xml

import org.jdom2.Attribute
import org.jdom2.Element

@XmlMarker
public data class ParserAttribute
@PublishedApi internal constructor(
    val document: ParserDocument,
    val source: Attribute,
    val parent: Element)
