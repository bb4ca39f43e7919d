package com.dalvaza.convert.papifilter.utils.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.convert.papifilter.ConvertServiceResource;
import com.dalvaza.convert.papifilter.utils.convert.exception.FailedConversionException;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.message.BasicNameValuePair;
import org.junit.ClassRule;
import org.junit.Test;

public class ConvertClientTest
{
    @ClassRule
    public static final ConvertServiceResource service = new ConvertServiceResource();

    private static InputStream stream(String content)
    {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    private static URL url(int port) throws Exception
    {
        return new URL("http://localhost:" + port);
    }

    @Test
    public void convertClientCallsTheServiceInEachMode() throws Exception
    {
        try (ConvertClient client = new ConvertClient(Collections.singletonList(url(service.port()))))
        {
            assertEquals("alpha,beta", client.convertToText(stream("alpha,beta"), "a.csv").trim());
            assertTrue(client.convertToHtml(stream("<html><body><p>Hello</p></body></html>"), "a.html")
                    .contains("<p>Hello</p>"));
            assertTrue(new String(client.convertToNdoc(stream("alpha"), "a.csv"), StandardCharsets.UTF_8).contains("alpha"));
            BufferedImage image = client.convertToImage(stream("alpha"), "a.csv");
            assertTrue(image.getWidth() > 0);
            byte[] bytes = {1, 2, 3, 0, (byte) 255};
            assertArrayEquals(bytes, client.convertToBinary(new ByteArrayInputStream(bytes), "a.bin", null));

            Map<String, List<String>> metas = client.convertToMeta(stream("alpha"), "a.csv", "p_");
            assertEquals(Arrays.asList("a.csv"), metas.get("p_resourceName"));
            assertEquals("alpha", metas.get("content").get(0).trim());

            String text = client.handleConvertedStream(ConvertClient.ConvertMode.TEXT, stream("alpha"), "a.csv",
                    (InputStream in) -> new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines()
                            .collect(Collectors.joining()));
            assertEquals("alpha", text.trim());
        }
    }

    @Test
    public void readinessCountsOneOrAllHosts() throws Exception
    {
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0))
        {
            deadPort = socket.getLocalPort();
        }
        try (ConvertClient one = new ConvertClient(Arrays.asList(url(service.port())));
                ConvertClient two = new ConvertClient(Arrays.asList(url(service.port()), url(deadPort))))
        {
            assertTrue(one.isConvertServiceReady(true));
            assertFalse(two.isConvertServiceReady(true));
            assertTrue(two.isConvertServiceReady(false));
        }
    }

    @Test
    public void failuresAndClosedClientsAreReported() throws Exception
    {
        ConvertClient client = new ConvertClient(Arrays.asList(url(service.port())));
        try
        {
            client.convertToText(stream("%PDF-1.4 broken"), "x.pdf");
            fail("A 500 answer is a failed conversion");
        }
        catch (FailedConversionException e)
        {
            assertTrue(e.getMessage().contains("x.pdf"));
        }

        client.close();
        try
        {
            client.convertToText(stream("alpha"), "a.csv");
            fail("A closed client refuses work");
        }
        catch (IllegalStateException e)
        {
            assertTrue(e.getMessage().contains("closed"));
        }
    }

    @Test
    public void converterClientConvertsTextAndMetadataWithAdditionalParameters() throws Exception
    {
        try (ConverterClient client = new ConverterClient(Arrays.asList("localhost:" + service.port())))
        {
            assertEquals("alpha", client.convertToText(stream("alpha"), "a.csv").trim());

            client.getAdditionalParameters().add(new BasicNameValuePair("lang", "fr"));
            Map<String, List<String>>[] metas = new Map[1];
            String requests = service.requests(() -> metas[0] = client.convertToMeta(stream("alpha"), "a.csv", "p_"));
            assertTrue(requests.contains("mode=document&url=a.csv&timeout=60000&lang=fr"));
            assertEquals(Arrays.asList("a.csv"), metas[0].get("p_resourceName"));
            assertEquals("alpha", metas[0].get("content").get(0).trim());
        }
    }
}
