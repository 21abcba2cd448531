/*
 * Groups a JDOM element and its parser document with two string-keyed maps, one of plain strings
 * and one of JDOM attributes.
 */
package moe.belravel.xml

import org.jdom2.Attribute
import org.jdom2.Element

@XmlMarker
public data class ParserAttributes
@PublishedApi internal constructor(
    val document: ParserDocument,
    val parent: Element,

    val attributes: Map<String, String>,
    val attributeMap: Map<String, Attribute>)
