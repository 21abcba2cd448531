/*
 * Checks the parse DSL against a small library file by recording what each block sees into a list,
 * so every expected list fixes which blocks run, how often and in what order. Lookups run both at
 * the document root and inside a matched element: by name, by several names, by name and value,
 * and by XPath. Namespaced attributes and the exceptions for malformed or absent files are covered
 * too.
 */
package moe.belravel.xml

import java.io.File
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.jdom2.JDOMException
import org.jdom2.filter.Filters
import org.jdom2.xpath.XPathFactory
import org.junit.Rule
import org.junit.rules.TemporaryFolder

class XmlParserTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * newFile fails on a name that already exists, so library is lazy and shared by both parses in
     * a test; JUnit makes a new instance and folder for each test.
     */
    private fun file(text: String): File = folder.newFile("test.xml").apply { writeText(text) }

    private val library by lazy {
        file("""
            <lib id="7" src="a">
                <book id="1" lang="en"><title>A</title><note>n</note></book>
                <book id="2"><title>B</title></book>
                <mag id="3"><title>C</title></mag>
            </lib>
        """.trimIndent())
    }

    /**
     * Compile XPath expressions whose results are filtered to elements or attributes.
     */
    private fun elements(path: String) = XPathFactory.instance().compile(path, Filters.element())
    private fun attributes(path: String) = XPathFactory.instance().compile(path, Filters.attribute())

    /** The values of [ParserAttributes.attributes], checked against [ParserAttributes.attributeMap]. */
    private fun ParserAttributes.read(): Map<String, String> =
            attributes.also { assertEquals(it, attributeMap.mapValues { (_, attribute) -> attribute.value }) }

    @Test
    fun navigate() {
        val seen = mutableListOf<String>()
        parse(library) {
            element("book") { seen += source.getChildText("title") }
            element("missing") { seen += "missing" }
            elements { seen += source.name }
            elements("book") { seen += source.getAttributeValue("id") }
            elements("book", "mag") { seen += source.name }
            element(elements("*/title")) { seen += source.text }
            elements(elements("*/title")) { seen += source.text }
        }
        // At the root, element takes only the first match, a missing name runs nothing, and
        // elements with no names visits every child. The XPath forms yield the first title, A, and
        // then all three titles.
        assertEquals(listOf("A", "book", "book", "mag", "1", "2", "book", "book", "mag", "A", "A", "B", "C"), seen)

        seen.clear()
        parse(library) {
            element("book") {
                element("title") { seen += source.text }
                element("missing") { seen += "missing" }
                elements { seen += source.name }
                elements("note") { seen += source.text }
                elements("note", "title") { seen += source.name }
                element(elements("*")) { seen += source.name }
                elements(elements("*")) { seen += source.name }
            }
        }
        // Inside the first book, elements("note", "title") reports title before note, so names
        // filter children in document order rather than argument order. The XPath * is relative to
        // book.
        assertEquals(listOf("A", "title", "note", "n", "title", "note", "title", "title", "note"), seen)
    }

    @Test
    fun readAttributes() {
        val seen = mutableListOf<Any>()
        parse(library) {
            attribute("id") { seen += source.value }
            attribute("missing") { seen += "missing" }
            attribute("id" to 7) { seen += "7 matched" }
            attribute("id" to "07") { seen += "07 matched" }
            attribute(attributes("@*")) { seen += source.value }
            attributes(attributes("@*")) { seen += source.value }
            attributes { seen += read() }
            attributes("id", "missing") { seen += read() }
            attributes("id" to 7, "src" to "b") { seen += read() }
        }
        // Values compare as strings, so 7 matches "7" but "07" does not. Names that are absent,
        // and pairs whose value differs, such as src to b, are left out of the map.
        assertEquals(listOf("7", "7 matched", "7", "7", "a", mapOf("id" to "7", "src" to "a"), mapOf("id" to "7"),
                mapOf("id" to "7")), seen)

        seen.clear()
        parse(library) {
            element("book") {
                attribute("lang") { seen += source.value }
                attribute("missing") { seen += "missing" }
                attribute("id" to 1) { seen += "1 matched" }
                attribute("id" to "01") { seen += "01 matched" }
                attribute(attributes("@*")) { seen += source.value }
                attributes(attributes("@*")) { seen += source.value }
                attributes { seen += read() }
                attributes("lang", "missing") { seen += read() }
                attributes("id" to 1, "lang" to "fr") { seen += read() }
            }
        }
        // The same rules hold on the first book, whose id precedes lang, so the first XPath match
        // is 1.
        assertEquals(listOf("en", "1 matched", "1", "1", "en", mapOf("id" to "1", "lang" to "en"),
                mapOf("lang" to "en"), mapOf("id" to "1")), seen)

        seen.clear()
        parse(folder.newFile("ns.xml").apply { writeText("""<lib xmlns:x="urn:x" x:id="7"><book x:id="1"/></lib>""") }) {
            attribute("id") { seen += source.value }
            attribute("id" to 7) { seen += "7 matched" }
            attributes("id" to 7) { seen += read() }
            element("book") {
                attribute("id") { seen += source.value }
                attribute("id" to 1) { seen += "1 matched" }
                attributes("id" to 1) { seen += read() }
            }
        }
        // The prefixed x:id attributes are found by the bare name id.
        assertEquals(listOf("7", "7 matched", mapOf("id" to "7"), "1", "1 matched", mapOf("id" to "1")), seen)
    }

    @Test
    fun unreadableFilesThrow() {
        // The message quotes the file name, and the cause separates a parse failure,
        // JDOMException, from a missing file, IOException.
        val malformed = assertFailsWith<XmlParserException> { parse(file("<lib><open></lib>")) {} }
        assertTrue("\"test.xml\"" in malformed.message!!)
        assertIs<JDOMException>(malformed.cause)

        val missing = assertFailsWith<XmlParserException> { parse(File(folder.root, "absent.xml")) {} }
        assertTrue("\"absent.xml\"" in missing.message!!)
        assertIs<IOException>(missing.cause)
    }
}
