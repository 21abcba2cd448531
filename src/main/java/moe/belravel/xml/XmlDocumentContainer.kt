package moe.belravel.xml

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import org.jdom2.Comment
import org.jdom2.Document
import org.jdom2.Element
import org.jdom2.output.Format
import org.jdom2.output.XMLOutputter

/**
 * A container class that wraps [document] and allows different builder functions to be
 * called on it in-order to expand on the xml [document]
 *
 * @param document a [Document] instance that this class wraps around
 *
 * @property root the [root][Document.getRootElement] [Element] of the original [document]
 */
@XmlMarker
class XmlDocumentContainer(
        val document: Document
) {
    /**
     * This is read once. The document must already have a root, since JDOM throws otherwise, and
     * replacing the root later leaves this stale.
     */
    val root: Element = document.rootElement
    val rootContainer = XmlElementContainer(this, root.name, null, isImplicit = true)
    /**
     * The identity [Transformer] of this document, set up through [XmlTransformerContainer].
     */
    val transformer: Transformer = TransformerFactory.newInstance().newTransformer()
    /**
     * This stays unset until format() or an xml builder assigns it. Both toString() and saveTo
     * throw while it is unset, for example after expandWithDsl.
     */
    @PublishedApi
    internal lateinit var outputFormat: Format

    /**
     * Published so the public inline builders can check it.
     */
    @PublishedApi
    internal fun hasFormatBeenSet() = this::outputFormat.isInitialized

    /**
     * Sets [outputFormat] to [startingFormat]
     *
     * Can additionally be given a [closure] in-order to format the [startingFormat] in any way
     * before it is applied to [outputFormat]
     *
     * ```KOTLIN
     * val xmlData: String = xml("your-xml") {
     *      format {
     *          setExpandEmptyElements(true)
     *      }
     * }.toString()
     * ```
     *
     * @receiver [XmlDocumentContainer]
     *
     * @param closure a lambda that applies changes to the [startingFormat] prior to setting the [outputFormat]
     *
     * @return [XmlDocumentContainer]
     */
    @XmlMarker
    @JvmOverloads
    inline fun format(startingFormat: Format = Format.getPrettyFormat(), closure: Format.() -> Unit = {}) = apply {
        // The closure changes startingFormat in place and that same object is kept, so later
        // changes to a passed-in Format still apply.
        startingFormat.closure()
        outputFormat = startingFormat
    }

    /**
     * Exposes a way to apply multiple attributes to the root element
     *
     * @receiver [XmlAttributesContainer]
     *
     * @return [XmlDocumentContainer]
     */
    @XmlMarker
    inline fun attributes(attributes: XmlAttributesContainer.() -> Unit) = XmlAttributesContainer(rootContainer, this).apply(attributes).document

    /**
     * Applies the given [attributes] to the root element
     *
     * @return [XmlDocumentContainer]
     */
    @XmlMarker
    fun <V : Any> attributes(vararg attributes: Pair<String, V>) = apply {
        // Values go through toString. A repeated name keeps its last value, and an empty call
        // changes nothing.
        attributes.forEach { (name, value) -> root.setAttribute(name, value.toString()) }
    }

    /**
     * Creates an [XmlElementContainer] named after the receiver string in the current [document]'s context and applies [container] to it
     *
     * @receiver [String]
     *
     * @param container a lambda with an [XmlElementContainer] receiver in which you can call receiver functions on
     *
     * @return [XmlElementContainer]
     */
    @XmlMarker
    inline operator fun String.invoke(container: XmlElementContainer.() -> Unit = {}) = XmlElementContainer(this@XmlDocumentContainer, this).apply(container)

    /**
     * Creates an [XmlElementContainer] named [tagName] and applies [container] to it
     *
     * @param container a lambda with an [XmlElementContainer] receiver in which you can call receiver functions on
     *
     * @return [XmlDocumentContainer]
     */
    @XmlMarker
    inline fun element(tagName: String, container: XmlElementContainer.() -> Unit = {}) =
            apply { container(XmlElementContainer(this, tagName)) }

    /**
     * The lambda's result goes through toString, so any value type can become element text.
     */
    @XmlMarker
    fun text(tagName: String, text: String.() -> Any) = apply {
        root.addContent(Element(tagName).setText(text("").toString()))
    }

    /**
     * Adds an element named [tagName] with the text [data] as a child of the root element
     *
     * @return [XmlDocumentContainer]
     */
    @XmlMarker
    fun text(tagName: String, data: String) = apply {
        root.addContent(Element(tagName).setText(data))
    }

    @XmlMarker
    fun texts(vararg texts: Pair<String, String>) = apply {
        // Elements are appended in argument order, and repeated tag names give separate sibling
        // elements.
        texts.forEach { (tagName, text) ->
            root.addContent(Element(tagName).setText(text))
        }
    }

    /**
     * Adds a [Comment] with the result of [data] as a child of the root element
     *
     * @return [XmlDocumentContainer]
     */
    @XmlMarker
    inline fun comment(data: String.() -> String) = apply {
        root.addContent(Comment(data("")))
    }

    /**
     * Adds a [Comment] with [data] as a child of the root element
     *
     * @return [XmlDocumentContainer]
     */
    @XmlMarker
    fun comment(data: String) = apply {
        // JDOM refuses comment text that contains "--" or ends with "-".
        root.addContent(Comment(data))
    }

    /**
     * Writes [document] to [fileName] inside of [directory]
     *
     * @return the [Path] of the written file
     */
    fun saveTo(directory: Path, fileName: String): Path {
        // An absolute fileName resolves to itself, so directory is ignored.
        val file = directory.resolve(fileName)
        val out = XMLOutputter(outputFormat)
        // Truncation means a shorter write leaves no old tail. The directory must already exist,
        // and the stream is closed even when output fails.
        Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING).use { out.output(document, it) }
        return file
    }

    /**
     * @return [XMLOutputter.outputString] of [document]
     */
    fun toString(format: Format): String = XMLOutputter(format).outputString(document)

    /**
     * @return [XMLOutputter.outputString] of [document]
     */
    override fun toString(): String = XMLOutputter(outputFormat).outputString(document)
}
