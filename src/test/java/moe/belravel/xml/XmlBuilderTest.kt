/*
 * Builds documents through the XML DSL and compares each serialized result with an exact expected
 * string or line list, covering nesting, text, comments, attributes, formats, saving, the
 * transformer wrapper and illegal names. TemporaryFolder gives each test a fresh directory for
 * saved files.
 */
package moe.belravel.xml

import java.io.StringWriter
import javax.xml.transform.OutputKeys
import javax.xml.transform.stream.StreamResult
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import org.jdom2.Document
import org.jdom2.Element
import org.jdom2.IllegalNameException
import org.jdom2.output.Format
import org.jdom2.output.XMLOutputter
import org.jdom2.transform.JDOMSource
import org.junit.Rule
import org.junit.rules.TemporaryFolder

class XmlBuilderTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * XMLOutputter's default raw format adds no indentation and, for an element, no declaration,
     * so each result compares as one line.
     */
    private fun Element.text() = XMLOutputter().outputString(this)

    @Test
    fun build() {
        val doc = xml("root") {
            "a" { "b"() }
            element("c") { "d"() }
            text("t", "one")
            text("n") { 2 }
            texts("x" to "1", "x" to "2")
            comment("first")
            comment { "second" }
        }
        // Repeated names in texts keep every pair in order, lambda results are written as text,
        // and the default output indents by two spaces and ends with a newline, hence the final
        // empty string from lines().
        assertEquals(
            listOf(
                """<?xml version="1.0" encoding="UTF-8"?>""", "<root>",
                "  <a>", "    <b />", "  </a>",
                "  <c>", "    <d />", "  </c>",
                "  <t>one</t>", "  <n>2</n>", "  <x>1</x>", "  <x>2</x>",
                "  <!--first-->", "  <!--second-->", "</root>", ""
            ),
            doc.toString().lines()
        )
    }

    @Test
    fun attributes() {
        val doc = xml("root") {
            attributes {
                "a" { 1 }
                attribute("b", 2)
                attribute("c") { "three" }
            }
            "child" { attributes { "id" { 7 } } }
            // A repeated attribute name keeps its last value, so d ends as 4.
            attributes("d" to 1, "d" to 4)
        }
        assertEquals("""<root a="1" b="2" c="three" d="4"><child id="7" /></root>""", doc.root.text())
    }

    @Test
    fun format() {
        val compact = Format.getCompactFormat().setOmitDeclaration(true)
        val doc = xml("root") {
            // The lambda edits the format before it becomes the default, so toString() expands
            // empty elements unless another Format is passed to it.
            format(compact) { setExpandEmptyElements(true) }
            "a"()
        }
        assertEquals("<root><a></a></root>", doc.toString().trimEnd())
        assertEquals("<root><a /></root>", doc.toString(Format.getCompactFormat().setOmitDeclaration(true)).trimEnd())
    }

    @Test
    fun existingDocuments() {
        assertEquals("<e><a /></e>", xml(Element("e")) { "a"() }.root.text())

        val document = Document(Element("d").addContent(Element("old")))
        xml(document) { "b"() }
        document.expandWithDsl { "c"() }
        // Every entry point appends after the children already there, hence the order old, b, c.
        assertEquals("<d><old /><b /><c /></d>", document.rootElement.text())
    }

    @Test
    fun save() {
        val dir = folder.root.toPath()
        val long = xml("root") { text("long", "x".repeat(50)) }
        val file = long.saveTo(dir, "out.xml")
        assertEquals(dir.resolve("out.xml"), file)
        assertEquals(long.toString(), file.readText())

        val short = xml("r") {}
        // The second document is shorter, so matching its text shows saveTo overwrites the file
        // without leftover bytes from the first write.
        short.saveTo(dir, "out.xml")
        assertEquals(short.toString(), file.readText())
    }

    @Test
    fun transformer() {
        val doc = xml("root") { "a"() }
        XmlTransformerContainer(doc).apply {
            property(OutputKeys.OMIT_XML_DECLARATION, "yes")
            property(OutputKeys.INDENT) { "no" }
            parameter("p") { 5 }
        }
        assertEquals("no", doc.transformer.getOutputProperty(OutputKeys.INDENT))
        assertEquals(5, doc.transformer.getParameter("p"))
        // A fresh container still clears the parameter, so both containers act on the one
        // transformer held by doc.
        XmlTransformerContainer(doc).clearParameters()
        assertNull(doc.transformer.getParameter("p"))

        val out = StringWriter()
        doc.transformer.transform(JDOMSource(doc.document), StreamResult(out))
        // The transformer writes no space before />, unlike XMLOutputter.
        assertEquals("<root><a/></root>", out.toString())
    }

    @Test
    fun refusedNameThrows() {
        // A space is illegal in an XML name, so JDOM's IllegalNameException arrives as the cause
        // of XmlBuilderException.
        val e = assertFailsWith<XmlBuilderException> { xml("root") { "two words"() } }
        assertIs<IllegalNameException>(e.cause)
    }
}
