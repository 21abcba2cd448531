package moe.belravel.xml

import org.jdom2.Document
import org.jdom2.Element
import org.jdom2.output.Format

/**
 * Initializes an [XmlDocumentContainer] with a new [Document] wrapped inside
 *
 * @param root the name of the root element
 *
 * @param body the lambda that all builder calls are to be called in
 *
 * @receiver [XmlDocumentContainer] the receiver this lambda is called within
 *
 * @return the builder lambda returns the [XmlDocumentContainer] the lambda was applied to
 */
@XmlMarker
inline fun xml(root: String, body: XmlDocumentContainer.() -> Unit): XmlDocumentContainer {
    // The body runs before the format check, so a format chosen inside the body is kept. Otherwise
    // output defaults to pretty printing.
    return XmlDocumentContainer(Document(Element(root))).apply(body).also { document ->
        if (!document.hasFormatBeenSet())
            document.outputFormat = Format.getPrettyFormat()
    }
}

@XmlMarker
inline fun xml(root: Element, body: XmlDocumentContainer.() -> Unit): XmlDocumentContainer {
    // JDOM refuses a root element that already has a parent, so this element must be detached.
    return XmlDocumentContainer(Document(root)).apply(body).also { document ->
        if (!document.hasFormatBeenSet())
            document.outputFormat = Format.getPrettyFormat()
    }
}

@XmlMarker
inline fun xml(document: Document, body: XmlDocumentContainer.() -> Unit): XmlDocumentContainer {
    return XmlDocumentContainer(document).apply(body).also { container ->
        if (!container.hasFormatBeenSet())
            container.outputFormat = Format.getPrettyFormat()
    }
}

@XmlMarker
inline fun Document.expandWithDsl(body: XmlDocumentContainer.() -> Unit): Document {
    // No output format is set here, and the Document itself is returned rather than the container.
    XmlDocumentContainer(this).apply(body)
    return this
}
