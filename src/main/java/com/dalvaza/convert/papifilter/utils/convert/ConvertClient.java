package com.dalvaza.convert.papifilter.utils.convert;

import com.dalvaza.convert.papifilter.utils.concurrent.ReadWriteLockHelper;
import com.dalvaza.convert.papifilter.utils.convert.exception.ConversionException;
import com.dalvaza.convert.papifilter.utils.convert.exception.ConvertServiceCommunicationException;
import com.dalvaza.convert.papifilter.utils.convert.exception.FailedConversionException;
import com.dalvaza.convert.papifilter.utils.convert.exception.NoConvertServiceAvailableException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.AbstractResponseHandler;
import org.apache.http.impl.client.BasicResponseHandler;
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
 * Client for a pool of convert server instances.
 *
 */
public class ConvertClient implements AutoCloseable
{

    /**
     * Convert service name.
     */
    public final static String SERVIVE_NAME_CONVERT = "/convert";

    /**
     * Ping service name.
     */
    public final static String SERVICE_NAME_PING = "/ping";

    /**
     * HTTP protocol
     */
    public final static String CONVERT_PROTOCOL_HTTP = "http";

    /**
     * HTTPS protocol.
     */
    public final static String CONVERT_PROTOCOL_HTTPS = "https";

    /**
     * Conversion mode supported by the CONVERT API.
     */
    public static enum ConvertMode
    {
        /**Text only format.*/
        TEXT("text"),
        /**Meta data only format.*/
        META("document"),
        /**Ndoc binary format.*/
        BINARY_NDOC("ndoc"),
        /**Image only format.*/
        IMAGE("image"),
        /**HTML format.*/
        HTML("xhtml"),
        /**Binary form format.*/
        BINARY("binary");

        private String label;

        private ConvertMode(String label)
        {
            this.label = label;
        }

        public String toString()
        {
            return label;
        }
    }

    private final static Log logger = LogFactory.getLog(ConvertClient.class);

    private final List<URL> convertServices;
    private final List<URL> availableConvertServices;
    private int convertTimeout;

    private final AtomicBoolean closing = new AtomicBoolean(false);
    private boolean closed;

    private final CloseableHttpClient httpClient;

    private final AtomicLong nbConvertRequests = new AtomicLong(0);
    private final ReadWriteLockHelper hostsLock = new ReadWriteLockHelper(new ReentrantReadWriteLock());

    private final Timer convertHostWatchDog;

    /**
     * Constructor using default convert timeout and connection timeout (in seconds).
     * @param convertEndpoint
     *          List of hosts where convert servers can be found.
     * @deprecated use {@link #ConvertClient(Collection)} instead.
     */
    @Deprecated
    public ConvertClient(List<String> convertEndpoint)
    {
        // Defaults: 60 s connect, read and convert timeouts, pool limits left to the connection
        // manager, and hosts pinged every 60 s.
        this(convertEndpoint, 60, 60, 60, 0, 0, 60);
    }

    /**
     * Constructor using given convert timeout and connection timeout (in second)
     * @param convertEndpoint
     *          List of hosts where convert servers can be found.
     * @param connectionTimeout
     *          Connection timeout (in second).
     * @param readTimeout
     *         Read (socket) timeout (in second)
     * @param convertTimeout
     *         Convert timeout (in second)
     * @param maxConnections
     *         Maximum number of connections in the pool (use 0 for using the default value).
     * @param maxConnectionPerRoute
     *         Maximum number of connections per route in the pool (use 0 for using the default value).
     * @param convertWatchDogFrequency
     *         Frequency at which convert services conversion hosts are pinged (in second)
     * @deprecated use {@link #ConvertClient(Collection, int, int, int, int, int, int)} instead.
     */
    @Deprecated
    public ConvertClient(List<String> convertEndpoint, int connectionTimeout, int readTimeout,
            int convertTimeout, int maxConnections, int maxConnectionPerRoute, int convertWatchDogFrequency)
    {
        // Each endpoint is used as the host of a plain http URL with no port or path set. One
        // endpoint that cannot form a URL fails the whole construction with
        // IllegalArgumentException.
        this(convertEndpoint.stream().map((endpoint) ->
        {
            try
            {
                return new URIBuilder().setScheme(CONVERT_PROTOCOL_HTTP).setHost(endpoint).build().toURL();
            }
            catch (URISyntaxException | MalformedURLException e)
            {
                throw new IllegalArgumentException("Failed to build a valid URL from: " + endpoint, e);
            }
        }).collect(Collectors.toList()), connectionTimeout, readTimeout, convertTimeout, maxConnections,
                maxConnectionPerRoute, convertWatchDogFrequency);
    }

    /**
     * Constructor using default convert timeout and connection timeout (in seconds).
     * @param convertURLs
     *          List of URL where convert servers can be found.
     */
    public ConvertClient(Collection<URL> convertURLs)
    {
        // Same defaults as the deprecated list constructor: 60 s timeouts, default pool sizes, 60
        // s ping period.
        this(convertURLs, 60, 60, 60, 0, 0, 60);
    }

    /**
     * Constructor using given convert timeout and connection timeout (in second)
     * @param convertURLs
     *          List of URL where convert servers can be found.
     * @param connectionTimeout
     *          Connection timeout (in second).
     * @param readTimeout
     *         Read (socket) timeout (in second)
     * @param convertTimeout
     *         Convert timeout (in second)
     * @param maxConnections
     *         Maximum number of connections in the pool (use 0 for using the default value).
     * @param maxConnectionPerRoute
     *         Maximum number of connections per route in the pool (use 0 for using the default value).
     * @param convertWatchDogFrequency
     *         Frequency at which convert services conversion hosts are pinged (in second)
     */
    public ConvertClient(Collection<URL> convertURLs, int connectionTimeout, int readTimeout,
            int convertTimeout, int maxConnections, int maxConnectionPerRoute, int convertWatchDogFrequency)
    {
        // Stored in milliseconds and sent as the "timeout" query parameter of each convert call,
        // e.g. 60 becomes 60000.
        this.convertTimeout = convertTimeout * 1000;

        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        // A value of 0 or less keeps the connection manager's own default, as the javadoc's "use
        // 0" promises.
        if (maxConnections > 0)
        {
            cm.setMaxTotal(maxConnections);
        }
        if (maxConnectionPerRoute > 0)
        {
            cm.setDefaultMaxPerRoute(maxConnectionPerRoute);
        }

        // Two separate copies of the caller's collection. convertServices stays fixed and is what
        // gets pinged. availableConvertServices is the rotating subset, shrunk and refilled only
        // under hostsLock.
        this.convertServices = new ArrayList<>(convertURLs);
        this.availableConvertServices = new ArrayList<>(convertURLs);

        // Waiting for a free pooled connection is bounded by the same value as the connect
        // timeout.
        RequestConfig defaultRequestConfig = RequestConfig.custom()
                .setConnectTimeout(connectionTimeout * 1000)
                .setSocketTimeout(readTimeout * 1000)
                .setConnectionRequestTimeout(connectionTimeout * 1000)
                .build();

        this.httpClient = HttpClients.custom()
                .setDefaultRequestConfig(defaultRequestConfig)
                .setConnectionManager(cm)
                .build();

        // Daemon thread, so an unclosed client does not keep the JVM alive. The time suffix only
        // tells apart the timers of several clients.
        this.convertHostWatchDog = new Timer("convertHostsWatchDog_" + System.currentTimeMillis(), true);
        // First check runs at once in the background. Until it finishes, every configured host
        // counts as available. Timer rejects a period of 0 or less, so convertWatchDogFrequency
        // must be at least 1.
        this.convertHostWatchDog.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                checkAvailableConvertHosts();
            }
        }, 0, convertWatchDogFrequency * 1000);
    }

    /**
     * Convert timeout in ms.
     *
     * @return the convertTimeout
     */
    public int getConvertTimeout()
    {
        return convertTimeout;
    }

    /**
     * @param convertTimeout the timeout to set
     */
    public void setConvertTimeout(int convertTimeout)
    {
        // Stored as given, so the value must already be in milliseconds, unlike the constructor
        // argument in seconds.
        this.convertTimeout = convertTimeout;
    }

    /**
     * Converts an InputStream into text.
     *
     * @param input
     *          A text InputStream
     * @param filename
     *          A filename (to determine the type of filter to use for the conversion)
     * @return The text corresponding to the original stream
     * @throws ConversionException
     *          In case of error.
     */
    public String convertToText(InputStream input, String filename) throws ConversionException
    {
        return convertToText(input, filename, null);
    }

    /**
     * Converts an InputStream into text.
     *
     * @param input
     *          A text InputStream
     * @param filename
     *          A filename (to determine the type of filter to use for the conversion)
     * @param params
     *          Optional additional parameters.
     * @return The text corresponding to the original stream
     * @throws ConversionException
     *          In case of error.
     */
    public String convertToText(InputStream input, String filename, Collection<ConvertParameter> params) throws ConversionException
    {
        // BasicResponseHandler throws HttpResponseException for any status of 300 or more; convert
        // relies on that to classify failures.
        return convert(ConvertMode.TEXT, input, filename, new BasicResponseHandler(), params);
    }

    /**
     * Converts a document to HTML.
     *
     * @param input
     *          A document InputStream
     * @param filename
     *          A filename (to determine the type of filter to use for the conversion)
     * @return The HTML corresponding to the original document
     * @throws ConversionException
     *          In case of error.
     */
    public String convertToHtml(InputStream input, String filename) throws ConversionException
    {
        return convertToHtml(input, filename, null);
    }

    /**
     * Converts a document to HTML.
     *
     * @param input
     *          A document InputStream
     * @param filename
     *          A filename (to determine the type of filter to use for the conversion)
     * @param params
     *          Optional additional parameters.
     * @return The HTML corresponding to the original document
     * @throws ConversionException
     *          In case of error.
     */
    public String convertToHtml(InputStream input, String filename, Collection<ConvertParameter> params) throws ConversionException
    {
        // The builder copies params, so the caller's collection is left unchanged. "styles=on" is
        // appended after the caller's parameters and is always sent.
        ConvertParameterBuilder paramBuilder = new ConvertParameterBuilder(params).add("styles", "on");
        return convert(ConvertMode.HTML, input, filename, new BasicResponseHandler(), paramBuilder.build());
    }

    /**
     * Converts a document to Ndoc.
     *
     * @param input
     *          A document InputStream
     * @param filename
     *          A filename (to determine the type of filter to use for the conversion)
     * @return The Ndoc corresponding to the original document
     * @throws ConversionException
     *          In case of error.
     */
    public byte[] convertToNdoc(InputStream input, String filename) throws ConversionException
    {
        return convertToNdoc(input, filename, null);
    }

    /**
     * Converts a document to Ndoc.
     *
     * @param input
     *            A document InputStream
     * @param filename
     *            A filename (to determine the type of filter to use for the conversion)
     * @param params
     *            Optional additional parameters.
     * @return The Ndoc corresponding to the original document
     * @throws ConversionException
     *             In case of error.
     */
    public byte[] convertToNdoc(InputStream input, String filename, Collection<ConvertParameter> params) throws ConversionException
    {
        return convert(ConvertMode.BINARY_NDOC, input, filename, new AbstractResponseHandler<byte[]>()
        {
            @Override
            public byte[] handleEntity(HttpEntity entity) throws IOException
            {
                return EntityUtils.toByteArray(entity);
            }
        }, params);
    }

    /**
     * Generates a thumbnail for the input stream.
     *
     * @param input
     *          A document InputStream
     * @param filename
     *          A filename (to determine the type of filter to use for the conversion)
     * @return The thumbnail for the input document.
     * @throws ConversionException
     *          In case of error.
     */
    public BufferedImage convertToImage(InputStream input, String filename) throws ConversionException
    {
        return convertToImage(input, filename, null);
    }

    /**
     * Generates a thumbnail for the input stream.
     *
     * @param input
     *            A document InputStream
     * @param filename
     *            A filename (to determine the type of filter to use for the conversion)
     * @param params
     *            Optional additional parameters.
     * @return The thumbnail for the input document.
     * @throws ConversionException
     *             In case of error.
     */
    public BufferedImage convertToImage(InputStream input, String filename, Collection<ConvertParameter> params) throws ConversionException
    {
        return convert(ConvertMode.IMAGE, input, filename, new AbstractResponseHandler<BufferedImage>()
        {
            @Override
            public BufferedImage handleEntity(HttpEntity entity) throws IOException
            {
                // ImageIO.read returns null when no installed reader can decode the returned
                // bytes, so callers may get null instead of an exception.
                return ImageIO.read(entity.getContent());
            }
        }, params);
    }

    /**
     * Converts a document to Binary data.
     *
     * @param input
     *          A document InputStream
     * @param filename
     *          A filename (to determine the type of filter to use for the conversion)
     * @param params
     *          Optional additional parameters.
     *
     * @return The Binary data corresponding to the conversion of the original document
     * @throws ConversionException
     *          In case of error.
     */
    public byte[] convertToBinary(InputStream input, String filename, Collection<ConvertParameter> params) throws ConversionException
    {

        return convert(ConvertMode.BINARY, input, filename, new AbstractResponseHandler<byte[]>()
        {
            @Override
            public byte[] handleEntity(HttpEntity entity) throws IOException
            {
                return EntityUtils.toByteArray(entity);
            }
        }, params);
    }

    /**
     * Provides additional handling for the output of convert operation.
     *
     * @param convertMode
     * @param input
     * @param filename
     * @param handler
     * @return
     * @throws ConversionException
     */
    public <R> R handleConvertedStream(ConvertMode convertMode, InputStream input, String filename, Function<InputStream, R> handler) throws ConversionException
    {
        return handleConvertedStream(convertMode, input, filename, handler, null);
    }

    /**
     * @param convertMode
     * @param input
     * @param filename
     * @param handler
     * @param arguments
     * @return
     * @throws ConversionException
     */
    public <R> R handleConvertedStream(ConvertMode convertMode, InputStream input, String filename, Function<InputStream, R> handler,
            Collection<ConvertParameter> arguments) throws ConversionException
    {
        return convert(convertMode, input, filename, new AbstractResponseHandler<R>()
        {
            @Override
            public R handleEntity(HttpEntity entity) throws IOException
            {
                // The handler must finish reading the stream before returning. Once the handler
                // returns, the response is consumed and its connection goes back to the pool.
                return handler.apply(entity.getContent());
            }
        }, arguments);
    }

    /**
     * Provides additional handling for the output of convert operation.
     *
     * @param convertMode
     * @param input
     * @param filename
     * @param handler
     * @throws ConversionException
     */
    public void handleConvertedStream(ConvertMode convertMode, InputStream input, String filename, Consumer<InputStream> handler) throws ConversionException
    {
        handleConvertedStream(convertMode, input, filename, handler, null);
    }

    /**
     * @param convertMode
     * @param input
     * @param filename
     * @param handler
     * @param arguments
     * @throws ConversionException
     */
    public void handleConvertedStream(ConvertMode convertMode, InputStream input, String filename, Consumer<InputStream> handler,
            Collection<ConvertParameter> arguments) throws ConversionException
    {
        convert(convertMode, input, filename, new AbstractResponseHandler<Object>()
        {
            @Override
            public Object handleEntity(HttpEntity entity) throws IOException
            {
                // Same rule as the Function variant: the stream is only readable during the
                // callback.
                handler.accept(entity.getContent());
                return null;
            }
        }, arguments);
    }

    /**
     * Converts a document to Metadata. If a prefix is given, some specific information about the document
     * will be added to this prefix.
     *
     * @param input
     *          A document InputStream
     * @param filename
     *          A filename (used to determine which filter to use for conversion)
     * @param prefix
     *          The prefix to add to some specific meta data
     * @return The metadata corresponding to the given InputStream
     * @throws ConversionException
     *          In case of error.
     */
    public Map<String, List<String>> convertToMeta(InputStream input, String filename, String prefix) throws ConversionException
    {
        return convertToMeta(input, filename, prefix, null);
    }

    /**
     * Converts a document to Metadata. If a prefix is given, some specific information about the document
     * will be added to this prefix.
     *
     * @param input
     *          A document InputStream
     * @param filename
     *          A filename (used to determine which filter to use for conversion)
     * @param prefix
     *          The prefix to add to some specific meta data
     * @param params
     *          Optional additional parameters.
     * @return The metadata corresponding to the given InputStream
     * @throws ConversionException
     *          In case of error.
     */
    public Map<String, List<String>> convertToMeta(InputStream input, String filename, String prefix, Collection<ConvertParameter> params) throws ConversionException
    {
        return convert(ConvertMode.META,
                       input,
                       filename,
                       (response) ->
                       {
                           try
                           {
                               if (response.getEntity() == null)
                               {
                                   return null;
                               }

                               Map<String, List<String>> metas = new HashMap<>();

                               DocumentSAXProcessor docSaxProcessor = new DocumentSAXProcessor(metas, prefix);
                               XMLReader saxReader = XMLReaderFactory.createXMLReader();
                               saxReader.setContentHandler(docSaxProcessor);
                               // Errors and warnings are only logged, so recoverable problems do
                               // not stop the parse.
                               saxReader.setErrorHandler(new ErrorHandler()
                               {

                                   @Override
                                   public void error(SAXParseException e) throws SAXException
                                   {
                                       logger.error("Error reading XML File " + e.getMessage());
                                   }

                                   @Override
                                   public void fatalError(SAXParseException e) throws SAXException
                                   {
                                       logger.fatal("Error reading XML File " + e.getMessage());
                                   }

                                   @Override
                                   public void warning(SAXParseException e) throws SAXException
                                   {
                                       logger.warn("Warning while reading XML File " + e.getMessage());
                                   }
                               });

                               // No validation and no external DTD or entities, so parsing never
                               // fetches resources referenced by the returned XML.
                               saxReader.setFeature("http://xml.org/sax/features/validation", false);
                               saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                               saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                               saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                               // Parse XML and extract metas
                               saxReader.parse(new InputSource(response.getEntity().getContent()));

                               return metas;
                           }
                           catch (SAXException e)
                           {
                               // ResponseHandler may only throw IOException. A parse failure
                               // therefore reaches convert's IOException branch, which pings the
                               // host and may drop it from the pool.
                               throw new IOException("Failed to parse response from conversion service", e);
                           }
                       },
                       params);
    }

    /**
     * Check if the convert hosts are up and ready.
     *
     * @param requireAllHosts
     *          If true, return ready only if all hosts are ready.
     * @return A boolean indicating if the specified hosts are ready or not.
     */
    public boolean isConvertServiceReady(boolean requireAllHosts)
    {
        // Pings every configured host, not just the available ones, and leaves the availability
        // list untouched. With no hosts configured, "all" is true and "one" is false.
        boolean allServicesReady = true;
        boolean oneServiceReady = false;

        for (URL url : convertServices)
        {
            boolean currentReady;
            // Non-short-circuit operators, so every host is pinged and each unready one is logged.
            oneServiceReady |= (currentReady = pingConvert(url).isAvailable());

            if (!currentReady)
            {
                logger.warn("Convert service on " + url + " is not ready!");
            }

            allServicesReady = allServicesReady & currentReady;
        }

        return requireAllHosts ? allServicesReady : oneServiceReady;
    }

    @Override
    public void close()
    {
        // Only the first caller closes; later calls just log. The timer is cancelled first so no
        // ping runs against a closed HTTP client.
        if (closing.compareAndSet(false, true))
        {
            convertHostWatchDog.cancel();
            try
            {
                httpClient.close();
            }
            catch (IOException e1)
            {
                logger.warn("Failed to close underlying ClosableHttpClient instance: " + e1.getMessage());
                if (logger.isDebugEnabled())
                {
                    logger.debug("Stack trace", e1);
                }
            }
            finally
            {
                // Set even when closing the HTTP client fails, so convert refuses work from then
                // on.
                closed = true;
            }
        }
        else
        {
            logger.warn("ConvertClient is already closing or closed.");
        }
    }

    @Override
    public String toString()
    {
        return new ToStringBuilder(this)
                .append("convertServices", ArrayUtils.toString(convertServices))
                .append("convertTimeout", convertTimeout)
                .append("closed", closed)
                .append("httpClient", httpClient)
                .append("nbConvertRequests", nbConvertRequests)
                .toString();
    }

    private <T> T convert(ConvertMode mode, InputStream input, String filename, ResponseHandler<T> responseHandler) throws ConversionException, IllegalStateException
    {
        return convert(mode, input, filename, responseHandler, null);
    }

    private <T> T convert(ConvertMode mode,
                          InputStream input,
                          String filename,
                          ResponseHandler<T> responseHandler,
                          Collection<ConvertParameter> arguments) throws ConversionException, IllegalStateException
    {
        // The host is picked before the closed check. A closed client with no available host
        // therefore throws NoConvertServiceAvailableException rather than IllegalStateException.
        URL currentConvertHost = getNextHost();

        if (closed)
        {
            throw new IllegalStateException("Invoking convert method on a closed ConvertClient.");
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Calling convert [" + currentConvertHost + "] for file [" + filename + "]");
        }

        // Only protocol, host and port of the configured URL are used; its path and query are
        // replaced. A URL without an explicit port gives -1, which leaves the port out.
        URIBuilder uriBuilder = new URIBuilder()
                .setScheme(currentConvertHost.getProtocol())
                .setHost(currentConvertHost.getHost())
                .setPort(currentConvertHost.getPort())
                .setPath(SERVIVE_NAME_CONVERT)
                .addParameter("mode", mode.toString())
                .addParameter("url", filename)
                .addParameter("timeout", Integer.toString(convertTimeout));

        if (arguments != null)
        {
            for (ConvertParameter arg : arguments)
            {
                // Parameters are added, not replaced. A name that also appears earlier, such as
                // "mode" or "styles", is sent more than once.
                uriBuilder.addParameter(arg.getName(), arg.getValue());
            }
        }

        final URI convertUrl;
        try
        {
            convertUrl = uriBuilder.build();
            if (logger.isDebugEnabled())
            {
                logger.debug(convertUrl);
            }
        }
        catch (URISyntaxException e)
        {
            throw new ConversionException("Failed to build URL to call convert service", e);
        }
        HttpPost httpPost = new HttpPost(convertUrl);

        try
        {
            // The caller's stream is sent as-is with unknown length. It cannot be replayed, so a
            // failed call is never retried on another host.
            httpPost.setEntity(new InputStreamEntity(input, ContentType.APPLICATION_OCTET_STREAM));
            return httpClient.execute(httpPost, responseHandler);
        }
        catch (HttpResponseException e)
        {
            // 500 and above means the server failed on this document, so the host stays in the
            // pool. Statuses 300 to 499 are treated as a host problem, and the host is pinged and
            // possibly removed.
            if (e.getStatusCode() >= 500)
            {
                throw new FailedConversionException("Error converting file [" + filename + "]: " + e.getMessage());
            }
            else
            {
                checkAndInvalidateHost(currentConvertHost);
                throw new ConvertServiceCommunicationException("Error converting file [" + filename + "]: HTTP error status [" + e.getStatusCode() + "]: " + e.getMessage());
            }
        }
        catch (IOException e)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("IOException:", e);
            }
            checkAndInvalidateHost(currentConvertHost);
            throw new ConvertServiceCommunicationException(
                    "Error converting file [" + filename + "]: Problem communicating with convert host [" + currentConvertHost + "]", e);
        }
    }

    /**
     *
     * @param host http URL of the convert host
     * @return True if the host has been rejected (i.e. it cannot be reached), false otherwise (it is still available for processing)
     */
    private boolean checkAndInvalidateHost(URL host)
    {
        // The ping runs while holding the write lock, so getNextHost callers block for up to the
        // ping's timeouts. A removed host returns only when the watchdog next finds it answering.
        return hostsLock.write().synchronize(() ->
        {
            if (!pingConvert(host).isAvailable())
            {
                logger.warn("Convert service at " + host + " is not responding to ping request: removing it from the pool of available hosts.");
                // Removes by URL equality; a host no longer in the list is simply not removed
                // again.
                availableConvertServices.remove(host);
                if (logger.isDebugEnabled())
                {
                    logger.debug("Available hosts: { "
                            + availableConvertServices.stream().map(URL::getHost).reduce("", (s, hostName) -> (hostName + " " + s)) + "}");
                }
                return true;
            }
            return false;
        });
    }

    private URL getNextHost() throws NoConvertServiceAvailableException
    {
        // Read lock lets many callers pick hosts at once; the atomic counter keeps the rotation
        // consistent between them. An empty pool throws rather than waiting for the watchdog.
        return hostsLock.read().synchronize(() ->
        {
            if (availableConvertServices.size() == 0)
            {
                throw new NoConvertServiceAvailableException("No available host for convert jobs.");
            }

            // Round robin over the current pool. For example, counter 7 with 3 hosts gives index
            // 1. Because the pool size changes as hosts drop or return, the order is only roughly
            // even.
            int i = (int) (nbConvertRequests.incrementAndGet() % availableConvertServices.size());
            if (logger.isDebugEnabled())
            {
                logger.debug("Next host: " + availableConvertServices.get(i));
            }
            return availableConvertServices.get(i);
        });
    }

    /**
     * Pings happen outside the lock so convert calls are not blocked meanwhile. The pool is then
     * replaced in one write section, so readers see either the old or the new list, never a
     * partial one.
     */
    private void checkAvailableConvertHosts()
    {
        List<URL> checkedHosts = new ArrayList<>();
        for (URL h : convertServices)
        {
            ConvertServiceStatus status = pingConvert(h);
            if (status.isAvailable())
            {
                checkedHosts.add(h);
                if (logger.isDebugEnabled())
                {
                    logger.debug("Convert host " + h + " is ready.");
                }
            }
            else
            {
                logger.warn("Convert service at " + h + " is not responding to ping request: " + status.getUnavailabilityReason());
                if (logger.isDebugEnabled() && status.getException() != null)
                {
                    logger.debug(status.getUnavailabilityReason(), status.getException());
                }
            }
        }

        hostsLock.write().synchronize(() ->
        {
            // Rebuilt from the full configured list, which brings back hosts that
            // checkAndInvalidateHost had removed once they answer again.
            availableConvertServices.clear();
            availableConvertServices.addAll(checkedHosts);
            if (logger.isDebugEnabled())
            {
                logger.debug("Available hosts: { "
                        + availableConvertServices.stream().map(URL::getHost).reduce("", (s, hostName) -> (hostName + " " + s)) + "}");
            }
        });
    }

    /**
     * Never throws; every failure becomes an unavailable status. This keeps the watchdog alive,
     * since an exception escaping a TimerTask would cancel its Timer.
     */
    private ConvertServiceStatus pingConvert(URL host)
    {
        try
        {
            URIBuilder uriBuilder = new URIBuilder().setScheme(host.getProtocol())
                    .setHost(host.getHost())
                    .setPort(host.getPort())
                    .setPath(SERVICE_NAME_PING);

            // HEAD request to the ping path, using the client's default timeouts. The handler
            // returns the status code instead of throwing on error statuses.
            int returnCode = httpClient.execute(new HttpHead(uriBuilder.build()), (httpResponse) -> httpResponse.getStatusLine().getStatusCode());

            // Only exactly 200 counts as available; any other status, even another 2xx, marks the
            // host unavailable.
            if (HttpStatus.SC_OK == returnCode)
            {
                return ConvertServiceStatus.available();
            }
            else
            {
                return ConvertServiceStatus.unavailable("Unexpected HTTP status: " + returnCode);
            }
        }
        catch (HttpResponseException e)
        {
            String reason;
            switch (e.getStatusCode())
            {
            case HttpStatus.SC_NOT_FOUND:
                reason = "The service at \"" + host + "\" could not be found.";
                break;
            case HttpStatus.SC_FORBIDDEN:
                reason = "Access to the service at \"" + host + "\" is denied.";
                break;
            case HttpStatus.SC_UNAUTHORIZED:
                reason = "Authentication failed while trying to access \"" + host + "\"";
                break;
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                reason = "A server-side error has occurred while trying to access the service at \"" + host + "\": "
                        + e.getMessage();
                break;
            default:
                reason = "Error executing HTTP request \"" + host + "\": " + e.getMessage();
            }

            return ConvertServiceStatus.unavailable(reason, e);
        }
        catch (ConnectException e)
        {
            return ConvertServiceStatus.unavailable(e.getMessage(), e);
        }
        catch (UnknownHostException e)
        {
            // The port is shown only when the URL sets one; getPort returns -1 otherwise.
            return ConvertServiceStatus.unavailable(
                    "Host \"" + host.getHost() + (host.getPort() > 0 ? ":" + host.getPort() : "") + "\" could not be found",
                    e);
        }
        catch (IOException e)
        {
            return ConvertServiceStatus
                    .unavailable(
                            "IO error while communicating with host \""
                                    + host.getHost() + (host.getPort() > 0 ? ":" + host.getPort() : "")
                                    + "\": " + e.getMessage(),
                            e);
        }
        catch (URISyntaxException e)
        {
            return ConvertServiceStatus
                    .unavailable("Error while pinging convert service at " + host.getHost() + ":" + host.getPort() + " "
                            + e.getMessage(), e);
        }
        catch (Exception e)
        {
            return ConvertServiceStatus.unavailable("Unexpected error in HTTP GET:" + e.getMessage(), e);
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        // On a client already closed explicitly, this logs the "already closing or closed"
        // warning.
        close();
        super.finalize();
    }

    /**
     * Result of a single ping. Only ConvertClient can create one, through the private factories.
     */
    public static class ConvertServiceStatus
    {
        private final boolean available;
        private final String unavailabilityReason;
        private final Exception exception;

        private static ConvertServiceStatus available()
        {
            // An available status always has an empty reason and no exception.
            return new ConvertServiceStatus(true, "", null);
        }

        private static ConvertServiceStatus unavailable(String reason)
        {
            // Unavailable with no exception, for when the server answered with an unexpected
            // status.
            return new ConvertServiceStatus(false, reason, null);
        }

        private static ConvertServiceStatus unavailable(String reason, Exception e)
        {
            return new ConvertServiceStatus(false, reason, e);
        }

        private ConvertServiceStatus(boolean available, String unavailabilityReason, Exception exception)
        {
            this.available = available;
            this.unavailabilityReason = unavailabilityReason;
            this.exception = exception;
        }

        public boolean isAvailable()
        {
            return available;
        }

        public String getUnavailabilityReason()
        {
            return unavailabilityReason;
        }

        public Exception getException()
        {
            return exception;
        }
    }
}
