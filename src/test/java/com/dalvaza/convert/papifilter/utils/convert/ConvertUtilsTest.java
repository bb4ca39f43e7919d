package com.dalvaza.convert.papifilter.utils.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ConvertUtilsTest
{
    @Test
    public void builderKeepsOrderAndDuplicatesAndTakesNullAsNone()
    {
        Collection<ConvertParameter> built = new ConvertParameterBuilder(new ConvertParameter("a", "1"))
                .add("b", "2").addAll(new ConvertParameter("a", "3")).build();
        assertEquals("[a=1, b=2, a=3]", built.toString());

        assertTrue(new ConvertParameterBuilder((ConvertParameter[]) null).build().isEmpty());
        assertTrue(new ConvertParameterBuilder((Collection<ConvertParameter>) null).build().isEmpty());
    }

    @Test(expected = NullPointerException.class)
    public void builderRefusesToAddNull()
    {
        new ConvertParameterBuilder().addAll((ConvertParameter[]) null);
    }

    @Test
    public void saxProcessorPrefixesMetasButNotTextfieldsAndSkipsBlanks() throws Exception
    {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<document>\n"
                + "  <meta name=\"title\" type=\"indexed\">\n    <string>Profit &amp; loss</string>\n  </meta>\n"
                + "  <meta name=\"author\" type=\"indexed\"><string>Ann</string><string>Bob</string></meta>\n"
                + "  <meta name=\"blank\" type=\"indexed\"><string>  </string></meta>\n"
                + "  <section><textfield name=\"content\"><string>Body</string></textfield></section>\n</document>";
        Map<String, List<String>> metas = new HashMap<>();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(new DocumentSAXProcessor(metas, "p_"));
        reader.parse(new InputSource(new StringReader(xml)));

        assertEquals(Arrays.asList("Profit & loss"), metas.get("p_title"));
        assertEquals(Arrays.asList("Ann", "Bob"), metas.get("p_author"));
        assertEquals(Arrays.asList("Body"), metas.get("content"));
        assertEquals("[content, p_author, p_title]", metas.keySet().stream().sorted().collect(Collectors.toList()).toString());
    }
}
