package com.dalvaza.convert.papifilter.utils.convert;

import com.dalvaza.convert.papifilter.utils.concurrent.ReadWriteLockHelper;
import com.dalvaza.convert.papifilter.utils.convert.exception.ConversionException;
import com.dalvaza.convert.papifilter.utils.convert.exception.FailedConversionException;
import com.dalvaza.convert.papifilter.utils.convert.exception.NoConvertServiceAvailableException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.imageio.ImageIO;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Client class to convert documents using the convert service.
 * 
 */
@SuppressWarnings("WeakerAccess")
public class ConverterClient implements AutoCloseable {

    private static final Log logger = LogFactory.getLog(ConverterClient.class);
    /**
     * Convert mode to get extracted text data using conversion service.
     */
    public static final String CONVERT_MODE_TEXT = "text";
    /**
     * Convert mode to get extracted document data using conversion service. Returns a XML
     * representation of the original document.
     */
    public static final String CONVERT_MODE_XML_DOCUMENT = "document";
    /**
     * Convert mode to get extracted binary data using conversion service. Returns a NDOC
     * (Normalized Document) representation of the original document.
     */
    public static final String CONVERT_MODE_BINARY_NDOC = "ndoc";
    /**
     * Convert mode to get image extracted from document using conversion service.
     */
    @SuppressWarnings("WeakerAccess")
    private static final String CONVERT_MODE_IMAGE = "image";
    /**
     * Convert mode to get extracted binary data using conversion service. Returns the binary
     * representation of the original document.
     */
    private static final String CONVERT_MODE_BINARY = "binary";

    private final List<String> convertHosts;
    private final List<String> availableHosts;
    private int convertTimeout;
    private final List<NameValuePair> additionalParameters = new ArrayList<>();

    private final PoolingHttpClientConnectionManager cm;
    private final AtomicBoolean closing = new AtomicBoolean(false);
    private boolean closed;
    private final CloseableHttpClient httpClient;
    private final AtomicLong nbConvertRequests = new AtomicLong(0);
    private final ReadWriteLockHelper hostsLock = new ReadWriteLockHelper(
            new ReentrantReadWriteLock());

    private final Timer convertHostWatchDog;

    /**
     * Construct the client to Convert Service.
     *
     * @param convertHosts
     *            Host where launch convert command (string with Host:port)
     */
    public ConverterClient(List<String> convertHosts) {
        this(convertHosts, 60, 60, 60, 0, 0, 60);
    }

    /**
     * Construct the client to Convert Service.
     *
     * @param convertHosts
     *            Host where launch convert command (string with Host:port)
     * @param connectionTimeout
     *            connection timeout with the service (seconds)
     * @param readTimeout
     *            socket timeout with the service (seconds)
     * @param convertTimeout
     *            timeout defining the maximum duration server side for the filtering process
     *            (seconds)
     * @param maxConnections
     *            the max number of connections for the connectionPoolManager
     * @param maxConnectionPerRoute
     *            the max number of connections per route for the connectionPoolManager
     * @param convertWatchDogFrequency
     *            the check to the convert web service frequency (seconds)
     */
    public ConverterClient(List<String> convertHosts, int connectionTimeout, int readTimeout,
            int convertTimeout, final int maxConnections, final int maxConnectionPerRoute,
            final int convertWatchDogFrequency) {
        this.convertTimeout = convertTimeout * 1000;

        cm = new PoolingHttpClientConnectionManager();

        if (maxConnections > 0) {
            cm.setMaxTotal(maxConnections);
        }

        if (maxConnectionPerRoute > 0) {
            cm.setDefaultMaxPerRoute(maxConnectionPerRoute);
        }

        this.convertHosts = convertHosts;
        this.availableHosts = new ArrayList<>(convertHosts);

        RequestConfig defaultRequestConfig = RequestConfig.custom()
                .setConnectTimeout(connectionTimeout * 1000) //
                .setSocketTimeout(readTimeout * 1000) //
                .setConnectionRequestTimeout(connectionTimeout * 1000) //
                .build();

        this.httpClient = HttpClients.custom() //
                .setDefaultRequestConfig(defaultRequestConfig) //
                .setConnectionManager(cm) //
                .build();

        // schedule check of all available hosts
        this.convertHostWatchDog = new Timer("convertHostsWatchDog_" + System.currentTimeMillis(),
                true);
        convertHostWatchDog.schedule(new TimerTask() {
            @Override
            public void run() {
                checkAvailableConvertHosts();
            }
        }, 0, convertWatchDogFrequency * 1000);

    }

    public int getConvertTimeout() {
        return convertTimeout;
    }

    public void setConvertTimeout(int convertTimeout) {
        this.convertTimeout = convertTimeout;
    }

    /**
     * Returns the additional parameters to be passed to the convert service.
     * 
     * @return list of additional parameters to be passed to the convert service.
     */
    public List<NameValuePair> getAdditionalParameters() {
        return additionalParameters;
    }

    /**
     * Convert a document into a Text.
     *
     * @param input
     *            the document as stream
     * @param filename
     *            the filename (its extension will be used to determine document type)
     * @return the text extracted from the input document.
     * @throws ConversionException
     *             when conversion of the document fails.
     */
    public String convertToText(InputStream input, String filename) throws ConversionException {
        StringBuilder convertedText = new StringBuilder();
        convert(input, filename, CONVERT_MODE_TEXT, response -> {
            int status = response.getStatusLine().getStatusCode();
            if (response.getEntity() != null) {
                convertedText.append(EntityUtils.toString(response.getEntity()));
            } else {
                logger.warn("Response entity is null!");
            }
            return status;
        });
        return convertedText.toString();
    }

    /**
     * Convert a document into a NDOC (Normalized Document) document.
     *
     * @param input
     *            the document as stream
     * @param filename
     *            the filename (its extension will be used to determine document type)
     * @return the NDOC document extracted from the input document.
     * @throws ConversionException
     *             when conversion of the document fails.
     */
    public byte[] convertToNdoc(InputStream input, String filename) throws ConversionException {
        return convertToBlob(CONVERT_MODE_BINARY_NDOC, input, filename);
    }

    /**
     * Convert a document into an image.
     *
     * @param input
     *            the document as stream
     * @param filename
     *            the filename (its extension will be used to determine document type)
     * @return the image extracted from the input document.
     * @throws ConversionException
     *             when conversion of the document fails.
     */
    public BufferedImage convertToImage(InputStream input, String filename)
            throws ConversionException {
        AtomicReference<BufferedImage> img = new AtomicReference<>(null);
        convert(input, filename, CONVERT_MODE_IMAGE, response -> {
            int status = response.getStatusLine().getStatusCode();
            if (response.getEntity() != null) {
                img.set(ImageIO.read(response.getEntity().getContent()));
            } else {
                logger.warn("Response entity is null!");
            }
            return status;
        });
        return img.get();
    }

    /**
     * Convert a document into binary data.
     *
     * @param input
     *            the document as stream
     * @param filename
     *            the filename (its extension will be used to determine document type)
     * @return the original binary blob extracted from the input document.
     * @throws ConversionException
     *             when conversion of the document fails.
     */
    public byte[] convertToBinary(InputStream input, String filename) throws ConversionException {
        return convertToBlob(CONVERT_MODE_BINARY, input, filename);
    }

    /**
     * Convert a document into metas.
     *
     * @param input
     *            the document as stream
     * @param filename
     *            the filename (its extension will be used to determine document type)
     * @param metaPrefix
     *            the prefix to add to metadata names
     * @return the metas extracted from the input document.
     * @throws ConversionException
     *             when conversion of the document fails.
     */
    public Map<String, List<String>> convertToMeta(InputStream input, String filename,
            final String metaPrefix) throws ConversionException {
        final Map<String, List<String>> metas = new HashMap<>();
        convert(input, filename, CONVERT_MODE_XML_DOCUMENT, response -> {
            int status = response.getStatusLine().getStatusCode();
            try {
                if (response.getEntity() != null) {
                    DocumentSAXProcessor docSaxProcessor = new DocumentSAXProcessor(metas,
                            metaPrefix);
                    XMLReader saxReader = XMLReaderFactory.createXMLReader();

                    saxReader.setContentHandler(docSaxProcessor);
                    saxReader.setErrorHandler(new ErrorHandler() {
                        @Override
                        public void error(SAXParseException e) throws SAXException {
                            logger.error("Error reading XML File " + e.getMessage());
                        }

                        @Override
                        public void fatalError(SAXParseException e) throws SAXException {
                            logger.fatal("Error reading XML File " + e.getMessage());
                        }

                        @Override
                        public void warning(SAXParseException e) throws SAXException {
                            logger.warn("Warning while reading XML File " + e.getMessage());
                        }
                    });
                    saxReader.setFeature("http://xml.org/sax/features/validation", false);
                    saxReader.setFeature(
                            "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    saxReader.setFeature("http://xml.org/sax/features/external-general-entities",
                            false);
                    saxReader.setFeature(
                            "http://xml.org/sax/features/external-parameter-entities", false);

                    saxReader.parse(new InputSource(response.getEntity().getContent()));
                } else {
                    logger.warn("Response entity is null!");
                }
            } catch (SAXException e) {
                throw new IOException("Failed to parse response from conversion service", e);
            }
            return status;
        });

        return metas;
    }

    public boolean isConvertServiceReady(boolean requireAllHosts) {
        boolean allServicesReady = true;
        boolean oneServiceReady = false;

        boolean currentReady;
        for (String h : convertHosts) {
            oneServiceReady |= (currentReady = pingConvert(h));
            if (!currentReady) {
                logger.warn("Convert service on " + h + " is not ready!");
            }
            allServicesReady &= currentReady;
        }

        return requireAllHosts ? allServicesReady : oneServiceReady;
    }

    /**
     * Release resources and close client for Convert Service.
     */
    @Override
    @SuppressWarnings("WeakerAccess")
    public void close() {
        if (closing.compareAndSet(false, true)) {
            convertHostWatchDog.cancel();
            try {
                httpClient.close();
            } catch (IOException e) {
                logger.warn("Failed to close underlying ClosableHttpClient instance", e);
            } finally {
                closed = true;
            }
        } else {
            logger.warn("ConverterClient is already closing or closed.");
        }
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this) //
                .append("convertHosts", ArrayUtils.toString(convertHosts)) //
                .append("convertTimeout", convertTimeout) //
                .append("additionalParameters", additionalParameters) //
                .append("cm", cm) //
                .append("closed", closed) //
                .append("httpClient", httpClient) //
                .append("nbConvertRequests", nbConvertRequests) //
                .toString();
    }

    /*
     * Private part
     */
    private byte[] convertToBlob(String convertMode, InputStream input, String filename)
            throws ConversionException {
        AtomicReference<byte[]> b = new AtomicReference<>();
        convert(input, filename, convertMode, response -> {
            int status = response.getStatusLine().getStatusCode();
            if (response.getEntity() != null) {
                b.set(EntityUtils.toByteArray(response.getEntity()));
            } else {
                logger.warn("Response entity is null!");
            }
            return status;
        });
        return b.get();
    }

    private void convert(InputStream input, String filename, String mode,
            ResponseHandler<Integer> responseHandler) throws ConversionException {
        // Selects next available host
        String currentConvertHost = getNextHost();

        if (closed) {
            throw new IllegalStateException("Invoking convert method on a closed ConverterClient.");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Calling convert [" + currentConvertHost + "] for file [" + filename + "]");
        }

        // create url
        URIBuilder uriBuilder = new URIBuilder().setScheme("http").setHost(currentConvertHost)
                .setPath("/convert").addParameter("mode", mode).addParameter("url", filename)
                .addParameter("timeout", Integer.toString(convertTimeout))
                .addParameters(additionalParameters);
        URI convertUrl;

        try {
            convertUrl = uriBuilder.build();
            if (logger.isDebugEnabled()) {
                logger.debug(convertUrl);
            }
        } catch (URISyntaxException e) {
            throw new ConversionException("Failed to build URL to call convert service", e);
        }

        HttpPost httpPost = new HttpPost(convertUrl);
        try {
            httpPost.setEntity(
                    new InputStreamEntity(input, -1, ContentType.APPLICATION_OCTET_STREAM));

            int status = httpClient.execute(httpPost, responseHandler);
            if (HttpURLConnection.HTTP_OK != status) {
                if (status != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    // status other than 500 --> check host by calling a ping on it
                    checkAndInvalidateHost(currentConvertHost);
                }
                throw new FailedConversionException(
                        "Error converting file [" + filename + "] --> status [" + status + "]");
            }
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("IOException:", e);
            }
            checkAndInvalidateHost(currentConvertHost);

            throw new FailedConversionException("Error converting file [" + filename
                    + "]: Problem communicating with convert host [" + currentConvertHost + "]", e);
        }
    }

    /**
     * Ping the convert endpoint and remove it from the pool of available hosts if no response.
     * 
     * @param host
     *            the host to be checked.
     * @return true if the endpoint has been removed from the pool of available hosts.
     */
    private boolean checkAndInvalidateHost(String host) {
        return hostsLock.write().synchronize(() -> {
            if (!pingConvert(host)) {
                logger.warn("Convert service at " + host
                        + " is not responding to ping request: removing it from the pool of available hosts.");
                availableHosts.remove(host);

                // for debugging purpose
                if (logger.isDebugEnabled()) {
                    logger.debug("Available hosts: { "
                            + availableHosts.stream().reduce("", (s, a) -> a + " " + s) + "}");
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Returns next available host.
     * 
     * @return next available host.
     * @throws NoConvertServiceAvailableException
     *             when the pool of available hosts is empty.
     */
    private String getNextHost() throws NoConvertServiceAvailableException {
        return hostsLock.read().synchronize(() -> {
            if (availableHosts.size() == 0) {
                throw new NoConvertServiceAvailableException(
                        "No available host for convert jobs.");
            }
            int i = (int) (nbConvertRequests.incrementAndGet() % availableHosts.size());

            // for debugging purpose
            if (logger.isDebugEnabled()) {
                logger.debug("Next host: " + availableHosts.get(i));
            }

            return availableHosts.get(i);
        });
    }

    /**
     * Ping all configured convert hosts and update pool of available hosts.
     */
    private void checkAvailableConvertHosts() {
        List<String> checkedHosts = new ArrayList<>();

        for (String h : convertHosts) {
            if (pingConvert(h)) {
                checkedHosts.add(h);
                if (logger.isDebugEnabled()) {
                    logger.debug("Convert host " + h + " is ready.");
                }
            } else {
                logger.warn("Convert service at " + h + " is not responding to ping request.");
            }
        }

        hostsLock.write().synchronize(() -> {
            availableHosts.clear();
            availableHosts.addAll(checkedHosts);

            // for debugging purpose
            if (logger.isDebugEnabled()) {
                logger.debug("Available hosts: { "
                        + availableHosts.stream().reduce("", (s, a) -> a + " " + s) + "}");
            }
        });
    }

    /**
     * Ping endpoint on a given convert service.
     * 
     * @param host
     *            the host to be pinged.
     * @return true if response status is 200.
     */
    private boolean pingConvert(String host) {
        try {
            URIBuilder uriBuilder = new URIBuilder().setScheme("http").setHost(host).setPath("/ping");

            return HttpURLConnection.HTTP_OK == httpClient.execute(new HttpHead(uriBuilder.build()),
                    httpResponse -> httpResponse.getStatusLine().getStatusCode());
        } catch (URISyntaxException | IllegalStateException | IOException e) {
            logger.error("Error while pinging convert service at " + host, e);
        }
        return false;
    }
}
