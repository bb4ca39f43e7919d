/*
 * Sits in front of a parent PushAPI and converts the parts of each pushed document before
 * forwarding it. Parts that pass the name filters go to the subclass's handleConvert. The returned
 * parts, metas and directives replace or extend the originals, with retries and an abort, skip or
 * continue policy on failure. The constructor resolves service URLs from the filter config or, if
 * none are configured, from the convert.address registry entries. It then builds one shared
 * ConvertClient and one argument collection for all calls. Each session resets the counters and
 * registers a periodic reporter that logs them through printStats; close releases the client.
 */
package com.dalvaza.convert.papifilter;

import com.dalvaza.bee.IBeegistry;
import com.dalvaza.bee.Queen;
import com.dalvaza.convert.papifilter.utils.collection.CollectionFilter;
import com.dalvaza.convert.papifilter.utils.concurrent.ConcurrentIndicator;
import com.dalvaza.convert.papifilter.utils.concurrent.ConcurrentIndicatorCollection;
import com.dalvaza.convert.papifilter.utils.convert.ConvertClient;
import com.dalvaza.convert.papifilter.utils.convert.ConvertParameter;
import com.dalvaza.convert.papifilter.utils.convert.ConvertParameterBuilder;
import com.dalvaza.convert.papifilter.utils.convert.exception.ConversionException;
import com.dalvaza.convert.papifilter.utils.convert.exception.ConvertServiceCommunicationException;
import com.dalvaza.convert.papifilter.utils.convert.exception.FailedConversionException;
import com.dalvaza.convert.papifilter.utils.convert.exception.NoConvertServiceAvailableException;
import com.dalvaza.convert.papifilter.utils.logging.Profiler;
import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.papi.framework.connectors.PushAPIFilter;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;

import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract push API filter that performs common tasks :
 * - reading and validating configuration
 * - check if documents shall be filtered out depending on part name
 * - perform convert call
 * - handle failures depending on configuration
 *
 * This does not perform any response interpretation.
 */
public abstract class ConvertPushAPIFilterBase extends PipedPushAPI implements CVComponent, PushAPIFilter, Closeable {
    private static final Log logger = LogFactory.getLog(ConvertPushAPIFilterBase.class);
    private final ConvertPushAPIFilterBaseConfig config;
    /**
     * Holds the five named counters; the same name strings are used in the reporter registration,
     * convertDocument and printStats, so a rename must be applied in all of them.
     */
    private final ConcurrentIndicatorCollection indicators;
    private final CollectionFilter<Part> partFilter;
    private final ConvertClient converter;
    private Collection<ConvertParameter> convertArguments;

    public ConvertPushAPIFilterBase(PushAPI parent, ConvertPushAPIFilterBaseConfig config) throws PushAPIException {
        super(parent);
        this.config = config;
        // Built once from the file-name and part-name include and exclude lists; convertDocument
        // converts a part only when test returns true and otherwise counts it as Filtered.
        this.partFilter = new CollectionFilter<Part>()
                              .include(Part::getFileName, config.getFileNameFilters()
                                                                .getInclude())
                              .include(Part::getName, config.getPartNameFilters()
                                                          .getInclude())
                              .exclude(Part::getFileName, config.getFileNameFilters()
                                                                .getExclude())
                              .exclude(Part::getName, config.getPartNameFilters()
                                                            .getExclude());
        this.indicators = new ConcurrentIndicatorCollection("Processed", "ProcessedBytes", "Converted", "Error",
                "Filtered");

        // Find convert host URLs
        List<URL> urls = new ArrayList<URL>();
        // First look in the configuration
        Collection<ConvertPushAPIFilterBaseConfig.ConvertServiceHost> configuredHosts = getConvertServiceHosts();
        // Configured hosts take precedence; ignored ones were already dropped, so a list made only
        // of ignored hosts is empty and falls back to the registry lookup.
        if (configuredHosts != null && configuredHosts.size() > 0) {
            for (ConvertPushAPIFilterBaseConfig.ConvertServiceHost h : configuredHosts) {
                try {
                    // A malformed host is logged and skipped while the remaining hosts are still
                    // used.
                    urls.add(h.toURL());
                } catch (MalformedURLException | URISyntaxException e) {
                    logger.warn("Error when getting convert service URL from PAPI Filter configuration: "
                                + e.getMessage());
                    if (logger.isDebugEnabled()) {
                        logger.debug("Exception stack", e);
                    }
                }
            }
        } else {
            // If no URL is configured, use host address from CloudView configuration (convert.address)
            for (IBeegistry.Entry<String> address : Queen.listKeyValues("convert.address", true, false, String.class)) {
                try {
                    urls.add(new URL((config.getAdvanced()
                                            .getForceHttps() ? "https://" : "http://") + address.value));
                } catch (MalformedURLException e) {
                    logger.warn("Error when getting convert service URL from CloudView configuration: "
                                + e.getMessage());
                    if (logger.isDebugEnabled()) {
                        logger.debug("Exception stack", e);
                    }
                }
            }
        }
        // Startup fails only when every candidate was missing or malformed; one valid URL is
        // enough.
        if (urls.size() == 0) {
            throw new PushAPIException("No valid URL for convert service address could be found");
        } else {
            for (URL url : urls) {
                logger.info("Found convert host [" + url + "]");
            }
        }

        // One client receives all URLs together with the timeouts, pool limits and watchdog
        // frequency, and is shared by every conversion of this filter.
        this.converter = new ConvertClient(urls, config.getAdvanced()
                                                       .getConnectionTimeout(),
                                           config.getAdvanced()
                                                 .getReadTimeout(),
                                           config.getAdvanced()
                                                 .getConversionTimeout(),
                                           config.getAdvanced()
                                                 .getMaxConnections(),
                                           config.getAdvanced()
                                                 .getMaxConnectionPerRoute(),
                                           config.getAdvanced()
                                                 .getConvertWatchDogFrequency());

        // Extra parameters are parsed once here, and the same collection is passed to every
        // handleConvert call.
        convertArguments = new ConvertParameterBuilder(config.getAdvanced()
                                                             .getAdditionalConvertParams()).build();

        if (logger.isTraceEnabled()) {
            convertArguments.forEach(logger::trace);
        }
    }

    @Override
    public void startPushSession() throws PushAPIException {
        // Don't forget to re-register reporters
        indicators.reset();
        // The frequency is configured in seconds and multiplied into milliseconds, so 30 gives a
        // 30000 ms period; reset comes first because stopPushSession closed the previous
        // reporters.
        indicators.addReporter(config.getAdvanced()
                                     .getPrintStatsFrequency() * 1000, this::printStats, "Processed", "ProcessedBytes",
                "Converted", "Error", "Filtered");

        super.startPushSession();
    }

    @Override
    public void stopPushSession(boolean releaseConnections) throws PushAPIException {
        // Reporters are closed before the stop is forwarded, so no stats print runs against a
        // stopped session.
        indicators.closeReporters();
        super.stopPushSession(releaseConnections);
    }

    @Override
    public void addDocument(Document document) throws PushAPIException {
        try {
            // A null result means the document was skipped by the SKIP_DOCUMENT policy and is not
            // forwarded; only ConversionException is wrapped as fatal.
            Document d = convertDocument(document);
            if (d != null) {
                super.addDocument(d);
            }
        } catch (ConversionException e) {
            throw new PushAPIException("Fatal conversion error: import will be aborted.", e);
        }
    }

    @Override
    public void addDocumentList(Document[] documents) throws PushAPIException {
        try {
            // Skipped documents are left out, and the batch is forwarded only after every document
            // is converted, so one fatal error forwards none of them.
            List<Document> convertedDocuments = new ArrayList<Document>(documents.length);
            for (Document document : documents) {
                Document d = convertDocument(document);
                if (d != null) {
                    convertedDocuments.add(d);
                }
            }
            super.addDocumentList(convertedDocuments.toArray(new Document[0]));
        } catch (ConversionException e) {
            throw new PushAPIException("Fatal conversion error: import will be aborted.", e);
        }
    }

    @Override
    public void close() throws IOException {
        // Only the convert client is released; session reporters are closed by stopPushSession.
        converter.close();
    }

    // Abstract methods

    /**
     * Handle the new convert request for the given part
     * @return the document with new parameters
     * @throws ConversionException
     *             If a failure occurs. Note the client may retry.
     */
    protected abstract Document handleConvert(ConvertClient converter, Part part,
                                              Collection<ConvertParameter> convertArguments)
                                                                                             throws ConversionException;

    // Private methods

    private Collection<ConvertPushAPIFilterBaseConfig.ConvertServiceHost> getConvertServiceHosts() {
        // A null result makes the constructor fall back to the registry addresses.
        if (config.getAdvanced()
                  .getConvertServicesHosts() == null) {
            return null;
        }
        // Hosts flagged as ignored are dropped here; an unset flag counts as not ignored.
        return Arrays.stream(config.getAdvanced()
                                   .getConvertServicesHosts())
                     .filter(h -> !Boolean.TRUE.equals(h.getIgnored()))
                     .collect(Collectors.toList());
    }

    /**
     * Perform convert on document parts and add the resulting metadata
     * @return the converted document, or null if the document is skipped
     * @throws ConversionException
     *             If a conversion fails after all attempts and the import shall be aborted
     */
    @SuppressWarnings("resource")
    private Document convertDocument(Document document) throws ConversionException {
        // Documents without a part list are forwarded unchanged and touch no counter.
        if (document.getPartContainer() == null || document.getPartContainer()
                                                           .getList() == null) {
            // Do not process empty document
            return document;
        }
        // Converted parts and original parts to remove
        List<Part> convertedParts = new ArrayList<>(document.getPartContainer()
                                                            .getList()
                                                            .size());
        // Originals are collected for removal and removed after the loop, rather than edited while
        // the same list is being iterated.
        List<Part> partsToRemove = new ArrayList<>(document.getPartContainer()
                                                           .getList()
                                                           .size());
        for (Part part : document.getPartContainer()
                                 .getList()) {
            try {
                // Apply filters
                if (partFilter.test(part)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Processing part [" + part.getName() + "], file name [" + part.getFileName()
                                     + "] for document [" + document.getUri() + "]");
                    }
                    // The part is marked before conversion. Under CONTINUE_IMPORT it is unmarked
                    // again, so the original part stays.
                    partsToRemove.add(part);

                    // Perform convert with retry in case of specific errors
                    int attemptsSoFar = 1;
                    Optional<Document> convertResult;
                    // convertPart returns empty only when a retry is allowed, and attempts count
                    // from 1. With a maximum of 3, attempts 1 and 2 fail and sleep, and the third
                    // failure throws because 3 < 3 is false.
                    while (!(convertResult = convertPart(document.getUri(), part, attemptsSoFar)).isPresent()) {
                        logger.info("Retrying conversion in " + config.getAdvanced()
                                                                      .getConvertRetryCoolDown() + " ms ("
                                    + attemptsSoFar + " attempt(s) so far)");
                        attemptsSoFar++;
                        try {
                            Thread.sleep(config.getAdvanced()
                                               .getConvertRetryCoolDown());
                        } catch (InterruptedException e) {
                            logger.warn("Exception while sleeping", e);
                            // The interrupt flag is restored and the loop goes on; while it stays
                            // set, later sleeps throw at once, so remaining retries run without
                            // the cool-down.
                            Thread.currentThread().interrupt();
                        }
                    }
                    // Converted parts are held back and appended after the originals are removed,
                    // so they end up at the end of the part list.
                    convertedParts.addAll(convertResult.get()
                                                       .getPartContainer()
                                                       .getList());
                    // Metas and directives are merged at once.
                    document.getMetaContainer()
                            .getList()
                            .addAll(convertResult.get()
                                                 .getMetaContainer()
                                                 .getList());
                    // Each directive key from the result is added with all its values onto the
                    // document's directives.
                    for (Map.Entry<String, List<String>> directive : convertResult.get()
                                                                                  .getDirectiveContainer()) {
                        document.getDirectiveContainer()
                                .addKeyValues(directive.getKey(), directive.getValue());
                    }
                    indicators.increment("Converted");
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Filtered out part [" + part.getName() + "], file name [" + part.getFileName()
                                     + "] in document [" + document.getUri() + "]");
                    }
                    indicators.increment("Filtered");
                }
            } catch (ConversionException e) {
                // Every failed part counts as Error here and also as Processed in the finally
                // block.
                indicators.increment("Error");
                logger.warn("Conversion exception: " + e.getMessage());
                if (logger.isDebugEnabled()) {
                    logger.debug("Conversion exception", e);
                }
                // Only the exception that escaped retries reaches this policy, so a retried and
                // then successful part never gets here.
                switch (config.getOnConversionError()) {
                    // Abort the import
                    case ConvertPushAPIFilterBaseConfig.ABORT_IMPORT:
                        throw e;

                    // Skip this document
                    case ConvertPushAPIFilterBaseConfig.SKIP_DOCUMENT:
                        // Returning null inside try still runs the finally block, so a skipped
                        // document's part counts as Error, Filtered and Processed.
                        indicators.increment("Filtered");
                        return null;

                    // Continue import (the part has the original content).
                    case ConvertPushAPIFilterBaseConfig.CONTINUE_IMPORT:
                        // Unmarking keeps the original part in place; parts converted earlier in
                        // the same document are still swapped for their results.
                        partsToRemove.remove(part);
                        break;
                }
            } finally {
                // Runs for filtered, converted and failed parts alike, even when the exception is
                // rethrown, adding each part's length to ProcessedBytes.
                indicators.increment("Processed", 1L, "ProcessedBytes", part.getLength());
            }
        }
        // Delete parts that have been processed
        if (partsToRemove.size() > 0) {
            // Removal matches the marked parts against the list with equals.
            document.getPartContainer()
                    .getList()
                    .removeAll(partsToRemove);
        }
        // Add converted parts
        if (convertedParts.size() > 0) {
            document.getPartContainer()
                    .getList()
                    .addAll(convertedParts);
        }
        return document;
    }

    /**
     * Perform the convert call for a part.
     * @return an empty optional if convert shall be called again, an optional with result if success
     * @throws ConversionException
     *             If a connection error or a conversion error occurs and no retry is allowed
     */
    private Optional<Document> convertPart(String docUri, Part part, int attempt) throws ConversionException {
        // The profiler gets a message prefix, logger::warn and the warn threshold, and
        // try-with-resources closes it whether handleConvert returns or throws.
        try (@SuppressWarnings("unused")
        Profiler ignored = Profiler.start(
                                          "Conversion of part [" + part.getName() + "], file name [" + part.getFileName()
                                                           + "] for document [" + docUri + "] took ",
                                          logger::warn, config.getAdvanced()
                                                              .getConvertDurationWarnThreshold())) {
            Document results = handleConvert(converter, part, convertArguments);
            return Optional.of(results);
        } catch (FailedConversionException fce) {
            return handleConversionException(config.getRetryOnConversionFailure(), attempt, "Conversion failure",
                    part.getFileName(), docUri, fce);
        } catch (ConvertServiceCommunicationException | NoConvertServiceAvailableException cce) {
            return handleConversionException(config.getRetryOnCommunicationError(), attempt,
                    "Communication error with convert service", part.getFileName(), docUri, cce);
        }
    }

    private Optional<Document> handleConversionException(boolean tryAgain, int attempt, String msg, String fileName,
                                                         String uri,
                                                         ConversionException e) throws ConversionException {
        // A retry needs both the flag and attempt below the maximum; otherwise the same exception
        // is rethrown to convertDocument's error policy.
        if (tryAgain && attempt < config.getMaxConversionAttempt()) {
            logger.warn(msg + " while processing part " + fileName + " in document " + uri + " (attempt " + attempt + ")"
                        + e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug("Conversion exception stack", e);
            }
            return Optional.empty();
        } else {
            throw e;
        }
    }

    private void printStats(Map<String, ConcurrentIndicator.Snapshot> snapshots) {
        // Each figure prints "NaN" when no part was processed, so no division by zero occurs; for
        // example, 10 parts totalling 5242880 bytes give an average of 512, printed without a
        // unit.
        logger.info(String.format("[Processed parts: %s] [Size avg: %s min: %s max: %s]  "
                                  + "[Throughput (Avg): %s (%s) %s (%s)]",
                snapshots.get("Processed").value,
                snapshots.get("Processed").value > 0
                        ? Math.round(
                                snapshots.get("ProcessedBytes").value / snapshots.get("Processed").value / 1024)
                        : "NaN",
                snapshots.get("Processed").value > 0
                        ? Math.round(snapshots.get("ProcessedBytes").smallestStep / 1024) + " kb" : "NaN",
                snapshots.get("Processed").value > 0
                        ? Math.round(snapshots.get("ProcessedBytes").largestStep / 1024) + " kb" : "NaN",
                snapshots.get("Processed").value > 0
                        ? Math.round(snapshots.get("Processed").instantThroughput) + " parts/s" : "NaN",
                snapshots.get("Processed").value > 0
                        ? Math.round(snapshots.get("Processed").averageThroughput) + " parts/s" : "NaN",
                snapshots.get("Processed").value > 0
                        ? Math.round(snapshots.get("ProcessedBytes").instantThroughput / 1024.0) + " kb/s" : "NaN",
                snapshots.get("Processed").value > 0
                        ? Math.round(snapshots.get("ProcessedBytes").averageThroughput / 1024.0) + " kb/s" : "NaN"));
        // The cast to double keeps the fraction before rounding, so 7 converted out of 8 processed
        // gives 87.5, printed as 88%.
        logger.info(String.format("[Parts successfully converted: %s (%s)] ",
                snapshots.get("Converted").value, snapshots.get("Processed").value > 0
                        ? Math.round(
                                (double)snapshots.get("Converted").value / snapshots.get("Processed").value
                                                                           * 100.0)
                          + "%"
                        : "NaN"));
        // Filtered includes skipped documents as well as parts rejected by the name filters.
        logger.info(String.format("[Parts filtered out: %s (%s)] ",
                snapshots.get("Filtered").value, snapshots.get("Processed").value > 0
                        ? Math.round(
                                (double)snapshots.get("Filtered").value / snapshots.get("Processed").value
                                                                          * 100.0)
                          + "%"
                        : "NaN"));
        // A part in a skipped document counts as both Error and Filtered, so these percentages
        // together can exceed 100%.
        logger.info(String.format("[Failed conversions: %s (%s)] ",
                snapshots.get("Error").value, snapshots.get("Processed").value > 0
                        ? Math.round(
                                (double)snapshots.get("Error").value / snapshots.get("Processed").value
                                                                        * 100.0)
                          + "%"
                        : "NaN"));
    }
}
