/*
 * Concrete configuration class registered through CVComponentConfigClass, adding a conversion mode
 * to the inherited settings. Its constructor runs after the base constructor and overrides some
 * inherited values: the component class, file names excluded from conversion, and the retry flags.
 * The mode decides how the convert service's result is attached to the document.
 */
package com.dalvaza.convert.papifilter;

import com.dalvaza.config.bean.EnumFieldType;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PossibleValueType;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;

@PropertyLabel("Document convert PushAPI Filter")
@CVComponentConfigClass(configClass = ConvertPushAPIFilterConfig.class)
@CVComponentDescription("Document convert PushAPI Filter configuration.")
public class ConvertPushAPIFilterConfig extends ConvertPushAPIFilterBaseConfig {

    /**
     * Mode strings; the setter's enum annotation offers only text, document and ndoc as choices.
     */
    public final static String CONVERT_MODE_TEXT = "text";
    public final static String CONVERT_MODE_META = "document";
    public final static String CONVERT_MODE_BINARY_NDOC = "ndoc";
    public final static String CONVERT_MODE_IMAGE = "image";
    public final static String CONVERT_MODE_HTML = "xhtml";
    public final static String CONVERT_MODE_BINARY = "binary";

    /**
     * Default mode is ndoc, shown as "Binary" in the choices.
     */
    private String mode = CONVERT_MODE_BINARY_NDOC;

    public ConvertPushAPIFilterConfig() throws Exception {
        // Overwrites the ConvertPushAPIFilterBase name set by the base constructor.
        setComponentClassName(ConvertPushAPIFilter.class.getName());
        // Include stays empty, so every file except .txt, .htm and .html names passes the
        // file-name filter.
        getFileNameFilters().setExclude(new String[] {"*.txt", "*.htm", "*.html"});
        setMaxConversionAttempt(3);
        // Turns on retries after communication errors, which are off in the base class.
        setRetryOnCommunicationError(true);
        setRetryOnConversionFailure(false);
    }

    public String getMode() {
        return mode;
    }

    @IsMandatory(false)
    @EnumFieldType(possibleValue = {
        @PossibleValueType(value = CONVERT_MODE_TEXT, description = "Text"),
        @PossibleValueType(value = CONVERT_MODE_META, description = "Metadata"),
        @PossibleValueType(value = CONVERT_MODE_BINARY_NDOC, description = "Binary"),
    })
    @PropertyLabel("Conversion mode")
    @PropertyDescription("Conversion mode:" +
            "[Text]: Retrieves only the textual content of the document and adds it to the 'text' meta" +
            "[Metadata]: Recovers all metadata extracted by the convert service and maps them " +
            "to the document." +
            "[Binary]: Retrieves the result of the conversion as a binary object (Dalvaza Ndoc) " +
            "and attaches it to the document as a part. " +
            "Use the NativeTextExtractor in the analysis pipeline to deserialize it."
    )
    public void setMode(String mode) {
        // Stored as given, without checking against the offered choices.
        this.mode = mode;
    }
}
