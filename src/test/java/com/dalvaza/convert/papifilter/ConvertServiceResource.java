package com.dalvaza.convert.papifilter;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.rules.ExternalResource;

import stubs.ConvertService;

/**
 * Runs stubs.ConvertService on a free port for the tests of a class.
 */
public class ConvertServiceResource extends ExternalResource {
    public interface Code {
        void run() throws Exception;
    }

    private HttpServer server;

    @Override
    protected void before() throws Exception {
        server = ConvertService.start(0);
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Runs the code and returns what the service printed meanwhile: a line for each request. */
    public String requests(Code code) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            code.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }
}
