package moe.belravel.xml

import java.io.File
import java.io.IOException
import org.jdom2.JDOMException
import org.jdom2.input.SAXBuilder

/**
 * Initializes a [ParserDocument] with the [Document][org.jdom2.Document] read from [file]
 *
 * @param file the XML file to read
 *
 * @param body the lambda that all parser calls are to be called in
 *
 * @receiver [ParserDocument] the receiver this lambda is called within
 *
 * @throws XmlParserException naming [file] when it can't be read or isn't well-formed XML
 *
 * @return the parser lambda returns the [ParserDocument] the lambda was applied to
 */
@XmlMarker
inline fun parse(file: File, body: ParserDocument.() -> Unit): ParserDocument {
    val document = try {
        SAXBuilder().build(file)
    } catch (e: JDOMException) {
        throw XmlParserException(file.name, e)
    } catch (e: IOException) {
        throw XmlParserException(file.name, e)
    }
    return ParserDocument(document).apply(body)
}
