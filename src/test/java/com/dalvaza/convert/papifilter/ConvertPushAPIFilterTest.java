package com.dalvaza.convert.papifilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.convert.papifilter.ConvertPushAPIFilterBaseConfig.ConvertServiceHost;
import com.dalvaza.convert.papifilter.utils.convert.ConvertClient;
import com.dalvaza.convert.papifilter.utils.convert.ConvertParameter;
import com.dalvaza.convert.papifilter.utils.convert.exception.ConversionException;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

public class ConvertPushAPIFilterTest {

    @ClassRule
    public static final ConvertServiceResource service = new ConvertServiceResource();

    private static final byte[] BROKEN_PDF = "%PDF-1.4 broken".getBytes(StandardCharsets.UTF_8);

    /** The parent PushAPI: keeps what the filter hands on. */
    static class Keeper implements PushAPI {
        final List<Document> documents = new ArrayList<>();
        final List<Document[]> batches = new ArrayList<>();

        @Override
        public void startPushSession() {
        }

        @Override
        public void stopPushSession(boolean releaseConnections) {
        }

        @Override
        public void addDocument(Document document) {
            documents.add(document);
        }

        @Override
        public void addDocumentList(Document[] documents) {
            batches.add(documents);
        }
    }

    /** Counts the conversions the base class asks for. */
    static class CountingFilter extends ConvertPushAPIFilter {
        int calls;

        CountingFilter(PushAPI parent, ConvertPushAPIFilterConfig config) throws PushAPIException {
            super(parent, config);
        }

        @Override
        protected Document handleConvert(ConvertClient converter, Part part,
                                         Collection<ConvertParameter> convertArguments) throws ConversionException {
            calls++;
            return super.handleConvert(converter, part, convertArguments);
        }
    }

    private final Keeper parent = new Keeper();
    private final StringWriter log = new StringWriter();
    private final WriterAppender appender = new WriterAppender(new SimpleLayout(), log);

    @Before
    public void captureLog() {
        Logger.getLogger(ConvertPushAPIFilterBase.class).addAppender(appender);
    }

    @After
    public void releaseLog() {
        Logger.getLogger(ConvertPushAPIFilterBase.class).removeAppender(appender);
    }

    private static ConvertServiceHost host(int port, Boolean ignored) {
        ConvertServiceHost host = new ConvertServiceHost();
        host.setProtocol("http");
        host.setHostName("localhost");
        host.setPort(port);
        host.setIgnored(ignored);
        return host;
    }

    private static ConvertPushAPIFilterConfig config(String mode, int port) throws Exception {
        ConvertPushAPIFilterConfig config = new ConvertPushAPIFilterConfig();
        config.setMode(mode);
        config.getAdvanced().setConvertServicesHosts(new ConvertServiceHost[] {host(port, null)});
        config.getAdvanced().setConvertRetryCoolDown(10);
        return config;
    }

    private static ConvertPushAPIFilterConfig config(String mode) throws Exception {
        return config(mode, service.port());
    }

    private static int deadPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Part part(String name, String fileName, byte[] content) {
        Part part = new Part(name, content);
        part.setFileName(fileName);
        return part;
    }

    private static Document document(Part... parts) {
        Document document = new Document("doc");
        Arrays.stream(parts).forEach(document::addPart);
        return document;
    }

    private static Document csvDocument(String... texts) {
        return document(Arrays.stream(texts)
                              .map(t -> part("master", t + ".csv", t.getBytes(StandardCharsets.UTF_8)))
                              .toArray(Part[]::new));
    }

    private static List<String> metas(Document document, String name) {
        return document.getMetaContainer().getList().stream().filter(m -> m.getKey().equals(name))
                       .map(m -> m.getValue().trim()).collect(Collectors.toList());
    }

    private static List<String> partNames(Document document) {
        return document.getPartContainer().getList().stream().map(Part::getName).collect(Collectors.toList());
    }

    /** Pushes the document through a filter made as the host makes it, in one session. */
    private void push(ConvertPushAPIFilterConfig config, Document document) throws Exception {
        try (ConvertPushAPIFilter filter = new ConvertPushAPIFilter(parent, config)) {
            filter.startPushSession();
            filter.addDocument(document);
            filter.stopPushSession(true);
        }
    }

    @Test
    public void textModePutsTheTextOfEachPartInATextMeta() throws Exception {
        push(config("text"), csvDocument("alpha", "beta"));

        Document pushed = parent.documents.get(0);
        assertEquals(Arrays.asList("alpha", "beta"), metas(pushed, "text"));
        assertTrue(pushed.getPartContainer().getList().isEmpty());
    }

    @Test
    public void documentModePutsPrefixedMetasAndContent() throws Exception {
        push(config("document"), csvDocument("alpha"));

        Document pushed = parent.documents.get(0);
        assertEquals(Arrays.asList("alpha.csv"), metas(pushed, "convert_resourceName"));
        assertEquals(Arrays.asList("alpha"), metas(pushed, "content"));
        assertTrue(pushed.getMetaContainer().getList().stream()
                         .allMatch(m -> m.getKey().startsWith("convert_") || m.getKey().equals("content")));
    }

    @Test
    public void ndocModeReplacesThePartByAnNdocAttachment() throws Exception {
        push(config("ndoc"), csvDocument("alpha"));

        List<Part> parts = parent.documents.get(0).getPartContainer().getList();
        assertEquals(1, parts.size());
        assertEquals("attachment", parts.get(0).getName());
        assertEquals("application/x-dalvaza-ndoc", parts.get(0).getCertifiedMime());
        assertTrue(parts.get(0).getLength() > 0);
    }

    @Test
    public void partsArePickedByFileNameAndPartNameWildcards() throws Exception {
        push(config("text"), document(part("note", "a.txt", "plain".getBytes()),
                                      part("master", "b.csv", "bravo".getBytes())));
        assertEquals(Arrays.asList("note"), partNames(parent.documents.get(0)));
        assertEquals(Arrays.asList("bravo"), metas(parent.documents.get(0), "text"));
        assertTrue(log.toString().contains("[Parts filtered out: 1 (50%)]"));

        ConvertPushAPIFilterConfig config = config("text");
        config.getPartNameFilters().setInclude(new String[] {"body?"});
        config.getFileNameFilters().setExclude(new String[] {"*.old"});
        push(config, document(part("body1", "a.csv", "alpha".getBytes()), part("body2", "b.old", "old".getBytes()),
                              part("attachment", "c.csv", "charlie".getBytes())));
        assertEquals(Arrays.asList("body2", "attachment"), partNames(parent.documents.get(1)));
        assertEquals(Arrays.asList("alpha"), metas(parent.documents.get(1), "text"));
    }

    @Test
    public void errorPolicyDecidesWhatBecomesOfADocumentThatFails() throws Exception {
        ConvertPushAPIFilterConfig config = config("text");
        push(config, document(part("good", "a.csv", "alpha".getBytes()), part("bad", "x.pdf", BROKEN_PDF),
                              part("later", "c.csv", "charlie".getBytes())));
        assertEquals(Arrays.asList("bad"), partNames(parent.documents.get(0)));
        assertEquals(Arrays.asList("alpha", "charlie"), metas(parent.documents.get(0), "text"));
        assertTrue(log.toString().contains("[Failed conversions: 1 (33%)]"));

        config.setOnConversionError(ConvertPushAPIFilterConfig.SKIP_DOCUMENT);
        push(config, document(part("bad", "x.pdf", BROKEN_PDF)));
        assertEquals(1, parent.documents.size());

        try (ConvertPushAPIFilter filter = new ConvertPushAPIFilter(parent, config)) {
            filter.addDocumentList(new Document[] {csvDocument("alpha"), document(part("bad", "x.pdf", BROKEN_PDF))});
            assertEquals(1, parent.batches.get(0).length);
            assertEquals(Arrays.asList("alpha"), metas(parent.batches.get(0)[0], "text"));
        }

        config.setOnConversionError(ConvertPushAPIFilterConfig.ABORT_IMPORT);
        try {
            push(config, document(part("bad", "x.pdf", BROKEN_PDF)));
            fail("An abort throws");
        } catch (PushAPIException e) {
            assertEquals(1, parent.documents.size());
        }
    }

    @Test
    public void failedConversionsAreRetriedAsConfigured() throws Exception {
        ConvertPushAPIFilterConfig config = config("text");
        config.setRetryOnConversionFailure(true);
        try (CountingFilter filter = new CountingFilter(parent, config)) {
            filter.addDocument(document(part("bad", "x.pdf", BROKEN_PDF)));
            assertEquals(3, filter.calls);
            assertEquals(Arrays.asList("bad"), partNames(parent.documents.get(0)));
        }

        config.setRetryOnConversionFailure(false);
        try (CountingFilter filter = new CountingFilter(parent, config)) {
            filter.addDocument(document(part("bad", "x.pdf", BROKEN_PDF)));
            assertEquals(1, filter.calls);
        }

        // The concrete config retries communication errors.
        try (CountingFilter filter = new CountingFilter(parent, config("text", deadPort()))) {
            filter.addDocument(csvDocument("alpha"));
            assertEquals(3, filter.calls);
            assertTrue(log.toString().contains("Communication error with convert service"));
        }
    }

    @Test
    public void convertHostsComeFromTheConfigurationElseFromTheRegistry() throws Exception {
        ConvertPushAPIFilterConfig config = config("text");
        config.getAdvanced().setConvertServicesHosts(new ConvertServiceHost[] {host(deadPort(), true),
                                                                                host(service.port(), null)});
        push(config, csvDocument("alpha"));
        assertEquals(Arrays.asList("alpha"), metas(parent.documents.get(0), "text"));
        assertEquals(1, log.toString().split("Found convert host").length - 1);
        assertTrue(log.toString().contains("Found convert host [http://localhost:" + service.port() + "]"));

        ConvertServiceHost portless = host(0, null);
        portless.setPort(null);
        config.getAdvanced().setConvertServicesHosts(new ConvertServiceHost[] {portless});
        new ConvertPushAPIFilter(parent, config).close();
        assertTrue(log.toString().contains("Found convert host [http://localhost]"));

        config.getAdvanced().setConvertServicesHosts(null);
        config.getAdvanced().setForceHttps(true);
        System.setProperty("convert.address", "localhost:" + service.port());
        try {
            new ConvertPushAPIFilter(parent, config).close();
            assertTrue(log.toString().contains("Found convert host [https://localhost:" + service.port() + "]"));
        } finally {
            System.clearProperty("convert.address");
        }

        try {
            new ConvertPushAPIFilter(parent, config).close();
            fail("No host fails construction");
        } catch (PushAPIException e) {
            assertEquals("No valid URL for convert service address could be found", e.getMessage());
        }
    }

    @Test
    public void additionalParametersAreSentWithEveryCall() throws Exception {
        ConvertPushAPIFilterConfig config = config("text");
        config.getAdvanced().setAdditionalConvertParams(new ConvertParameter[] {new ConvertParameter("lang", "fr")});

        String requests = service.requests(() -> push(config, csvDocument("alpha", "beta")));

        assertEquals(2, requests.split("&lang=fr").length - 1);
    }

    @Test
    public void statisticsAndSlowConversionsAreLogged() throws Exception {
        ConvertPushAPIFilterConfig config = config("text");
        config.getAdvanced().setPrintStatsFrequency(1);
        config.getAdvanced().setConvertDurationWarnThreshold(-1);
        try (ConvertPushAPIFilter filter = new ConvertPushAPIFilter(parent, config)) {
            filter.startPushSession();
            filter.addDocument(csvDocument("alpha"));
            Thread.sleep(1500);
            assertTrue(log.toString().contains("[Parts successfully converted: 1 (100%)]"));
            filter.addDocument(csvDocument("beta"));
            filter.stopPushSession(true);
        }
        assertTrue(log.toString().contains("[Parts successfully converted: 2 (100%)]"));
        assertTrue(log.toString().contains("Conversion of part [master], file name [alpha.csv] for document [doc] took "));
    }
}
