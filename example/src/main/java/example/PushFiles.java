package example;

import com.dalvaza.convert.papifilter.ConvertPushAPIFilter;
import com.dalvaza.convert.papifilter.ConvertPushAPIFilterConfig;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PushAPI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Does the host's part: runs the filter on files and prints the documents that come out.
 * Usage: PushFiles MODE FILE... with -Dconvert.address=host:port pointing at a convert service.
 */
public class PushFiles {

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);

        ConvertPushAPIFilterConfig config = new ConvertPushAPIFilterConfig();
        config.setMode(args[0]);

        // The parent PushAPI, which receives what the filter hands on.
        PushAPI parent = new PushAPI() {
            @Override
            public void startPushSession() {
            }

            @Override
            public void stopPushSession(boolean releaseConnections) {
            }

            @Override
            public void addDocument(Document document) {
                System.out.println("Document " + document.getUri());
                for (Map.Entry<String, String> meta : document.getMetaContainer().getList()) {
                    System.out.println("  meta " + meta.getKey() + " = " + meta.getValue());
                }
                for (Part part : document.getPartContainer().getList()) {
                    System.out.println("  part " + part.getName() + ", file name " + part.getFileName() + ", type "
                                       + part.getCertifiedMime() + ", " + part.getLength() + " bytes");
                }
            }

            @Override
            public void addDocumentList(Document[] documents) {
                for (Document document : documents) {
                    addDocument(document);
                }
            }
        };

        try (ConvertPushAPIFilter filter = new ConvertPushAPIFilter(parent, config)) {
            filter.startPushSession();
            for (int i = 1; i < args.length; i++) {
                Path path = Paths.get(args[i]);
                Document document = new Document(args[i]);
                Part part = new Part("master", Files.readAllBytes(path));
                part.setFileName(path.getFileName().toString());
                document.addPart(part);
                filter.addDocument(document);
            }
            filter.stopPushSession(true);
        }
    }
}
