package com.dalvaza.convert.papifilter.utils.convert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * SAX processor to handle XML file returned by convert service.
 * 
 * Parses metadata and alimentates Map.
 * 
 * XML looks like this:
 * 
 * <pre>
 * {@code
 * <?xml version="1.0" encoding="UTF-8"?>
 * <document>
 *   <meta name="detected_language" type="indexed">
 *     <string>ENGLISH</string>
 *   </meta>
 *   <meta name="detection_details" type="indexed">
 *     <string>detected_language=ENGLISH, detected_language_confidence=100.00%, mime_type=text/plain</string>
 *   </meta>
 *   <section>
 *     <textfield name="content">
 *       <string>This is a text document</string>
 *     </textfield>
 *   </section>
 * </document>
 * }
 * </pre>
 *
 */
public class DocumentSAXProcessor implements ContentHandler {

    private static final Log LOGGER = LogFactory.getLog(DocumentSAXProcessor.class);

    /**
     * Metas list.
     */
    private final Map<String, List<String>> metas;

    /**
     * Metas prefix used to index metas.
     */
    private String metaPrefix = "convert_";

    /**
     * Current metadata to handle.
     */
    private String currentMetadata;

    /**
     * Text of the current value, which the parser may hand over in several pieces.
     */
    private final StringBuilder currentValue = new StringBuilder();

    /**
     * Constructor.
     *
     * @param metas
     *            fields map
     * @param metaPrefix
     *            metas prefix
     */
    public DocumentSAXProcessor(Map<String, List<String>> metas, String metaPrefix) {
        this.metas = metas;
        this.metaPrefix = metaPrefix;
    }

    /*
     * Basic SAX handling (non-Javadoc) methods
     * @see org.xml.sax.ContentHandler#startDocument()
     */
    @Override
    public void startDocument() throws SAXException {
        LOGGER.debug("Start document Analysis ...");
    }

    @Override
    public void endDocument() throws SAXException {
        LOGGER.debug("Document analysed.");
    }

    @Override
    public void startElement(String pNameSpaceUri, String pLocalName, String pName,
            Attributes pAttributes) throws SAXException {
        LOGGER.trace("Start element " + pName);
        currentValue.setLength(0);

        if ("meta".equalsIgnoreCase(pLocalName)) {
            // metadata detected
            currentMetadata = (StringUtils.isNotBlank(metaPrefix) ? metaPrefix : "")
                    + pAttributes.getValue("name");
        } else if ("textfield".equalsIgnoreCase(pLocalName)) {
            currentMetadata = pAttributes.getValue("name");
        }
    }

    @Override
    public void endElement(String pNameSpaceUri, String pLocalName, String pName)
            throws SAXException {
        LOGGER.trace("End element " + pName);
        if (currentMetadata != null) {
            // the value is whole once its element ends
            addMetaValue(currentValue.toString());
            currentValue.setLength(0);
        }
        if ("meta".equalsIgnoreCase(pLocalName) || "textfield".equalsIgnoreCase(pLocalName)) {
            // reset metadata
            currentMetadata = null;
        }
    }

    @Override
    public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
        String newString = new String(pCh, pStart, pLength);
        if (currentMetadata != null) {
            // adding to current metadata value
            currentValue.append(newString);
            LOGGER.trace("Add metadata [" + currentMetadata + "] value [" + newString + "]");
        }
    }

    private void addMetaValue(String value) {
        if (StringUtils.isNotBlank(value)) {
            if (!metas.containsKey(currentMetadata)) {
                metas.put(currentMetadata, new ArrayList<String>());
            }
            getMetas().get(currentMetadata).add(value);
        }
    }

    @Override
    public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
        // Ignore en affichant juste
        LOGGER.trace("Unuseful whitespaces meet : ..." + new String(pCh, pStart, pLength) + "...");
    }

    @Override
    public void skippedEntity(String entity) throws SAXException {
        // ignore and do nothing
    }

    @Override
    public void endPrefixMapping(String pPrefix) throws SAXException {
        // end of namespace treatment
        LOGGER.trace("End of namespace treatment : " + pPrefix);
    }

    @Override
    public void processingInstruction(String pTarget, String pData) throws SAXException {
        // nothing to do
        LOGGER.trace("Processing instructions : " + pTarget);
        LOGGER.trace(" with arguments : " + pData);
    }

    @Override
    public void setDocumentLocator(Locator pLocator) {
        // nothing to do
        LOGGER.trace("Set Document Locator : " + pLocator);
    }

    @Override
    public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
        LOGGER.trace("Namespace treatment : " + pUri + ", choosen prefix : " + pPrefix);
    }

    public Map<String, List<String>> getMetas() {
        return metas;
    }
}
