/*
 * Holds the settings for a PushAPI filter that sends document parts to a convert service: what to
 * do when a conversion fails, how often to retry, and nested beans for connection tuning,
 * part-name and file-name wildcard filters, and explicit convert service hosts. Each setter
 * carries annotations that give the property's label, description, whether it is mandatory and,
 * for some, the allowed values. Field initializers supply every default. Setters store the given
 * object or array reference as is. The abstract class is only used through subclasses, which may
 * overwrite the component class name and defaults that the constructor and initializers set here.
 */
package com.dalvaza.convert.papifilter;

import com.dalvaza.config.bean.EnumFieldType;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PossibleValueType;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.convert.papifilter.utils.convert.ConvertParameter;
import com.dalvaza.papi.framework.connectors.PushAPIFilterConfig;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.client.utils.URIBuilder;

public abstract class ConvertPushAPIFilterBaseConfig extends PushAPIFilterConfig.DefaultImpl {
    /**
     * Allowed values for onConversionError, listed again in the EnumFieldType annotation on its
     * setter.
     */
    public final static String CONTINUE_IMPORT = "CONTINUE_IMPORT";
    public final static String SKIP_DOCUMENT = "SKIP_DOCUMENT";
    public final static String ABORT_IMPORT = "ABORT_IMPORT";


    /**
     * The three nested beans are created eagerly, so their getters return a usable object unless a
     * setter later stores null.
     */
    protected AdvancedSettings advanced = new AdvancedSettings();
    protected PartNameFilters partNameFilters = new PartNameFilters();
    protected FileNameFilters fileNameFilters = new FileNameFilters();
    /**
     * By default a failed conversion still lets the document be added.
     */
    protected String onConversionError = CONTINUE_IMPORT;
    /**
     * Default of three attempts per part; the subclass constructor sets the same value again
     * explicitly.
     */
    protected int maxConversionAttempt = 3;
    /**
     * Both retry flags start off here; ConvertPushAPIFilterConfig turns communication-error
     * retries on.
     */
    private boolean retryOnCommunicationError = false;
    private boolean retryOnConversionFailure = false;


    /**
     * Points the component at ConvertPushAPIFilterBase; a subclass constructor runs after this one
     * and can replace the name.
     */
    public ConvertPushAPIFilterBaseConfig() throws Exception {
        setComponentClassName(ConvertPushAPIFilterBase.class.getName());
    }

    public String getOnConversionError() {
        return onConversionError;
    }

    @IsMandatory
    @EnumFieldType(possibleValue = {
        @PossibleValueType(value = CONTINUE_IMPORT, description = "Add the document anyway"),
        @PossibleValueType(value = SKIP_DOCUMENT, description = "Skip the document"),
        @PossibleValueType(value = ABORT_IMPORT, description = "Abort the import job")
    })
    @PropertyLabel("When the conversion of a document fails:")
    @PropertyDescription("Determine how to handle document conversion errors.")
    public void setOnConversionError(String onConversionError) {
        // The string is stored as given; this setter does not check it against the three
        // constants.
        this.onConversionError = onConversionError;
    }

    public int getMaxConversionAttempt() {
        return maxConversionAttempt;
    }

    @IsMandatory(false)
    @PropertyLabel("Max. conversion attempts")
    @PropertyDescription("Maximum number of times the conversion of a part should be attempted.")
    public void setMaxConversionAttempt(int maxConversionAttempt) {
        // No range check is made here, so zero or negative values are stored unchanged.
        this.maxConversionAttempt = maxConversionAttempt;
    }

    public AdvancedSettings getAdvanced() {
        return advanced;
    }

    @IsMandatory
    @PropertyLabel("Advanced Settings")
    @PropertyDescription("Advanced Settings")
    public void setAdvanced(AdvancedSettings advanced) {
        // Replaces the whole settings object; passing null makes getAdvanced return null.
        this.advanced = advanced;
    }

    public PartNameFilters getPartNameFilters() {
        return partNameFilters;
    }

    @IsMandatory(false)
    @PropertyLabel("Filter Document Parts")
    @PropertyDescription("Filter which parts gets sent to the convert service.")
    public void setPartNameFilters(PartNameFilters partNameFilters) {
        // Replaces both include and exclude lists at once; passing null leaves no filter object
        // for callers.
        this.partNameFilters = partNameFilters;
    }

    public FileNameFilters getFileNameFilters() {
        return fileNameFilters;
    }

    @IsMandatory(false)
    @PropertyLabel("Filter File Names")
    @PropertyDescription("Filter which files gets sent to the convert service.")
    public void setFileNameFilters(FileNameFilters fileNameFilters) {
        // Like setPartNameFilters, the whole object is swapped, including any exclude defaults a
        // subclass set in its constructor.
        this.fileNameFilters = fileNameFilters;
    }

    public boolean getRetryOnCommunicationError() {
        return retryOnCommunicationError;
    }

    @IsMandatory(false)
    @PropertyLabel("Retry conversion on communication error")
    @PropertyDescription(
        "Conversion will be reattempted in the event of a communication error with the convert service, " +
        "provided that another convert service is available."
    )
    public void setRetryOnCommunicationError(boolean retryOnCommunicationError) {
        this.retryOnCommunicationError = retryOnCommunicationError;
    }

    public boolean getRetryOnConversionFailure() {
        return retryOnConversionFailure;
    }

    @IsMandatory(false)
    @PropertyLabel("Retry conversion on conversion failure")
    @PropertyDescription(
        "Conversion will be reattempted in the event of a conversion failure within the convert service."
    )
    public void setRetryOnConversionFailure(boolean retryOnConversionFailure) {
        this.retryOnConversionFailure = retryOnConversionFailure;
    }




    /**
     * Advanced settings
     */
    public static class AdvancedSettings {
        /**
         * verbose has no accessor in this class and is only read by toString.
         */
        private boolean verbose = false;
        /**
         * readTimeout, connectionTimeout and conversionTimeout are in seconds, as their labels
         * state.
         */
        private int readTimeout = 90;
        private int connectionTimeout = 60;
        /**
         * Per their descriptions, zero for either connection limit means the value is chosen
         * automatically; the bean itself stores the number unchanged.
         */
        private int maxConnectionPerRoute = 8;
        private int maxConnections = 16;
        private int conversionTimeout = 60;
        /**
         * Both arrays start as null rather than empty, so callers must treat null as "none
         * configured".
         */
        private ConvertParameter[] additionalConvertParams;
        /**
         * printStatsFrequency and convertWatchDogFrequency are in seconds.
         */
        private int printStatsFrequency = 30;
        private ConvertServiceHost[] convertServicesHosts;
        private int convertWatchDogFrequency = 60;
        /**
         * Default prefix for metadata names taken from the convert service.
         */
        private String convertMetaPrefix = "convert_";
        private boolean forceHttps = false;
        /**
         * convertRetryCoolDown and convertDurationWarnThreshold are in milliseconds, unlike the
         * timeouts above.
         */
        private int convertRetryCoolDown = 2000;
        private int convertDurationWarnThreshold = 5000;


        public boolean getForceHttps() {
            return forceHttps;
        }

        @IsMandatory(false)
        @PropertyLabel("Force https")
        @PropertyDescription("Force the use of https to contact the convert service")
        public void setForceHttps(boolean forceHttps) {
            this.forceHttps = forceHttps;
        }

        public String getConvertMetaPrefix() {
            return convertMetaPrefix;
        }

        @IsMandatory(false)
        @PropertyLabel("Convert metadata prefix")
        @PropertyDescription("Convert extracted metadata prefix (not applicable for 'text')")
        public void setConvertMetaPrefix(String convertMetaPrefix) {
            this.convertMetaPrefix = convertMetaPrefix;
        }

        public ConvertServiceHost[] getConvertServicesHosts() {
            return convertServicesHosts;
        }

        @IsMandatory(false)
        @PropertyLabel("Override convert services hosts")
        @PropertyDescription(
            "A list of hosts for the convert services that the PAPI filter should explicitly use. " +
            "If empty, the convert services declared in the role deployments are used."
        )
        public void setConvertServicesHosts(ConvertServiceHost[] convertServicesHosts) {
            // When the array is null or empty, the description says hosts from the role
            // deployments are used instead.
            this.convertServicesHosts = convertServicesHosts;
        }

        public int getReadTimeout() {
            return this.readTimeout;
        }

        @IsMandatory(false)
        @PropertyLabel("Read timeout (s)")
        @PropertyDescription("Read timeout (s)")
        public void setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
        }

        public int getConnectionTimeout() {
            return this.connectionTimeout;
        }

        @IsMandatory(false)
        @PropertyLabel("Connection timeout (s)")
        @PropertyDescription("Connection timeout (s)")
        public void setConnectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
        }

        public int getMaxConnectionPerRoute() {
            return this.maxConnectionPerRoute;
        }

        @IsMandatory(false)
        @PropertyLabel("Max http connections per route")
        @PropertyDescription("Max http connections per route (0 = auto)")
        public void setMaxConnectionPerRoute(int maxConnectionPerRoute) {
            this.maxConnectionPerRoute = maxConnectionPerRoute;
        }

        public int getMaxConnections() {
            return this.maxConnections;
        }

        @IsMandatory(false)
        @PropertyLabel("Max http connections")
        @PropertyDescription("Max http connections (0 = auto)")
        public void setMaxConnections(int maxConnections) {
            this.maxConnections = maxConnections;
        }

        public int getConversionTimeout() {
            return this.conversionTimeout;
        }

        @IsMandatory(false)
        @PropertyLabel("Conversion timeout (s)")
        @PropertyDescription("Conversion timeout (s)")
        public void setConversionTimeout(int conversionTimeout) {
            this.conversionTimeout = conversionTimeout;
        }

        @Override
        public String toString() {
            // Prints only verbose and the five connection and timeout values; arrays, frequencies,
            // prefix, https flag and millisecond settings are left out.
            final StringBuffer sb = new StringBuffer("AdvancedSettings{");
            sb.append("verbose=").append(verbose);
            sb.append(", readTimeout=").append(readTimeout);
            sb.append(", connectionTimeout=").append(connectionTimeout);
            sb.append(", maxConnectionPerRoute=").append(maxConnectionPerRoute);
            sb.append(", maxConnections=").append(maxConnections);
            sb.append(", conversionTimeout=").append(conversionTimeout);
            sb.append('}');
            return sb.toString();
        }

        public ConvertParameter[] getAdditionalConvertParams() {
            return additionalConvertParams;
        }

        @IsMandatory(false)
        @PropertyLabel("Additional Convert Parameters")
        @PropertyDescription("Additional parameters to pass on to the Convert service.")
        public void setAdditionalConvertParams(ConvertParameter[] additionalConvertParams) {
            this.additionalConvertParams = additionalConvertParams;
        }

        public int getPrintStatsFrequency() {
            return printStatsFrequency;
        }

        @IsMandatory
        @PropertyLabel("Conversion statistics log frequency (s)")
        @PropertyDescription(
            "The frequency, in seconds, with which the conversion statistics are logged. " +
            "Setting this value to 0 disables statistics logging."
        )
        public void setPrintStatsFrequency(int printStatsFrequency) {
            this.printStatsFrequency = printStatsFrequency;
        }

        public int getConvertWatchDogFrequency() {
            return convertWatchDogFrequency;
        }

        @IsMandatory
        @PropertyLabel("Convert host ping frequency (s)")
        @PropertyDescription("The frequency, in seconds, with which the convert services are pinged.")
        public void setConvertWatchDogFrequency(int convertWatchDogFrequency) {
            this.convertWatchDogFrequency = convertWatchDogFrequency;
        }

        public int getConvertDurationWarnThreshold() {
            return convertDurationWarnThreshold;
        }

        @IsMandatory(false)
        @PropertyLabel("Convert duration warn threshold (ms)")
        @PropertyDescription(
            "A warning will be logged if the conversion of a single part take longer that this duration (in ms)."
        )
        public void setConvertDurationWarnThreshold(int convertDurationWarnThreshold) {
            this.convertDurationWarnThreshold = convertDurationWarnThreshold;
        }

        public int getConvertRetryCoolDown() {
            return convertRetryCoolDown;
        }

        @IsMandatory(false)
        @PropertyLabel("Convert retry cooldown (ms)")
        @PropertyDescription(
            "Cool down duration (in ms) in between two submission of the same part to the convert service if " +
            "a previous attempt failed."
        )
        public void setConvertRetryCoolDown(int convertRetryCoolDown) {
            this.convertRetryCoolDown = convertRetryCoolDown;
        }
    }


    /**
     * Part name filters configuration
     */
    public static class PartNameFilters {
        /**
         * Both lists start empty rather than null, so callers can loop over them with no null
         * check until a setter stores null.
         */
        private String[] include = new String[0];
        private String[] exclude = new String[0];

        public String[] getExclude() {
            return exclude;
        }

        @IsMandatory(false)
        @PropertyLabel("Exclude expressions")
        @PropertyDescription(
            "Excludes all of a document's part whose name matches at least one of these. " +
                "You can use the '?' and '*' wildcards. If left empty, nothing is excluded."
        )
        public void setExclude(String[] exclude) {
            this.exclude = exclude;
        }

        public String[] getInclude() {
            return include;
        }

        @IsMandatory(false)
        @PropertyLabel("Include expressions")
        @PropertyDescription(
            "Includes all of a document's part whose name matches at least one of these. " +
                "You can use the '?' and '*' wildcards. If left empty, everything is included."
        )
        public void setInclude(String[] include) {
            this.include = include;
        }
    }


    /**
     * Filenames filters configuration
     */
    public static class FileNameFilters {
        /**
         * Empty by default like PartNameFilters, but ConvertPushAPIFilterConfig replaces exclude
         * with text and HTML patterns.
         */
        private String[] include = new String[0];
        private String[] exclude = new String[0];

        public String[] getExclude() {
            return exclude;
        }

        @IsMandatory(false)
        @PropertyLabel("Exclude expressions")
        @PropertyDescription(
            "Excludes all of files whose name matches at least one of these. " +
                "You can use the '?' and '*' wildcards. If left empty, nothing is excluded."
        )
        public void setExclude(String[] exclude) {
            this.exclude = exclude;
        }

        public String[] getInclude() {
            return include;
        }

        @IsMandatory(false)
        @PropertyLabel("Include expressions")
        @PropertyDescription(
            "Includes all files whose name matches at least one of these. " +
                "You can use the '?' and '*' wildcards. If left empty, everything is included."
        )
        public void setInclude(String[] include) {
            this.include = include;
        }
    }


    /**
     * ConvertServiceHost configuration
     */
    public static class ConvertServiceHost {
        /**
         * Boxed types let each field stay null when unset; toURL maps a null port to -1, and
         * ignored must be null-checked before unboxing.
         */
        private String protocol;
        private String hostName;
        private Integer port;
        private Boolean ignored;


        public String getHostName() {
            return hostName;
        }

        @IsMandatory(false)
        @PropertyLabel("Host name")
        @PropertyDescription("Host name for the convert service.")
        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        public Integer getPort() {
            return port;
        }

        @IsMandatory(false)
        @PropertyLabel("port")
        @PropertyDescription("Port for the convert service.")
        public void setPort(Integer port) {
            this.port = port;
        }

        public String getProtocol() {
            return protocol;
        }

        @IsMandatory(false)
        @EnumFieldType(possibleValue = {
            @PossibleValueType(value = "http", description = "http"),
            @PossibleValueType(value = "https", description = "https")
        })
        @PropertyLabel("Protocol")
        @PropertyDescription("Protocol to use to communicate with the convert service")
        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }

        public Boolean getIgnored() {
            return ignored;
        }

        @IsMandatory(false)
        @PropertyLabel("Ignored")
        @PropertyDescription("If true, this convert service will not be part of the pool of available services.")
        public void setIgnored(Boolean ignored) {
            this.ignored = ignored;
        }

        public URL toURL() throws URISyntaxException, MalformedURLException {
            return new URIBuilder().
                setScheme(this.protocol).
                setHost(this.hostName).
                setPort(this.port == null ? -1 : this.port).
                build().
                toURL();
        }
    }

}
