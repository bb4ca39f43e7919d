/*
 * Converts one part into a temporary result document whose content depends on the configured mode.
 * In text mode the full text goes into a "text" meta. In meta mode every extracted metadata value
 * becomes a meta. In ndoc mode the result becomes a new binary part with the ndoc MIME type. The
 * base class calls handleConvert once per selected part and merges the returned metas, directives
 * and parts into the pushed document. Conversion failures propagate as ConversionException so the
 * base class can apply its retry and error policy.
 */
package com.dalvaza.convert.papifilter;

import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.convert.papifilter.utils.convert.ConvertClient;
import com.dalvaza.convert.papifilter.utils.convert.ConvertParameter;
import com.dalvaza.convert.papifilter.utils.convert.exception.ConversionException;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A push API Filter that uses convert to extract text or metadata from parts
 */
@PropertyLabel("Document convert PushAPI Filter")
@CVComponentConfigClass(configClass = ConvertPushAPIFilterConfig.class)
@CVComponentDescription("A push API filter that extract content from documents.")
public class ConvertPushAPIFilter extends ConvertPushAPIFilterBase {

    private static final String MIME_APPLICATION_X_DALVAZA_NDOC = "application/x-dalvaza-ndoc";
    private static final Log logger = LogFactory.getLog(ConvertPushAPIFilter.class);
    /**
     * Kept with the subclass type because getMode and the meta prefix are only reachable from this
     * config; the base class holds its own reference to the same object.
     */
    private final ConvertPushAPIFilterConfig config;

    public ConvertPushAPIFilter(PushAPI parent, ConvertPushAPIFilterConfig config) throws PushAPIException {
        super(parent, config);
        this.config = config;
    }

    @Override
    protected Document handleConvert(ConvertClient converter, Part part,
                                     Collection<ConvertParameter> convertArguments) throws ConversionException {

        // Create the result document
        Document document = new Document("tmpConvertResult");
        // The same stream feeds whichever converter call the mode selects, and it is not closed in
        // this method.
        InputStream partStream = part.getContentStreamSafe()
                                     .getStream();

        switch (config.getMode()) {
            // Put the full text resulting from convert in "text" meta
            case ConvertPushAPIFilterConfig.CONVERT_MODE_TEXT:
                String convertedText = converter.convertToText(partStream, part.getFileName(), convertArguments);
                document.addMeta("text", convertedText);
                break;

            // Put all the metadata that convert find in the XML resulting from convert.
            case ConvertPushAPIFilterConfig.CONVERT_MODE_META:
                Map<String, List<String>> meta = converter.convertToMeta(partStream, part.getFileName(),
                                                                         config.getAdvanced()
                                                                               .getConvertMetaPrefix(),
                                                                         convertArguments);
                // Each value is added separately, so a key mapped to three values yields three
                // metas with the same name.
                for (String metaName : meta.keySet()) {
                    for (String value : meta.get(metaName)) {
                        document.addMeta(metaName, value);
                    }
                }
                break;

            // Replaces part content by convert result
            case ConvertPushAPIFilterConfig.CONVERT_MODE_BINARY_NDOC:
                byte[] ndocBuffer = converter.convertToNdoc(partStream, part.getFileName(), convertArguments);
                // When no buffer comes back, the result holds no part, so the base class still
                // drops the original part and adds nothing in its place.
                if (ndocBuffer != null) {
                    Part convertedPart = new Part("attachment", ndocBuffer);
                    convertedPart.setCertifiedMime(MIME_APPLICATION_X_DALVAZA_NDOC);
                    document.addPart(convertedPart);
                }
                break;

            default:
                // This unchecked exception is not a ConversionException, so the base class's error
                // policy does not handle it and it escapes addDocument.
                throw new UnsupportedOperationException("Unsupported conversion mode: " + config.getMode());
        }
        return document;
    }
}
