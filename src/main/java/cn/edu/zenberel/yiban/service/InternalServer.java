package cn.edu.zenberel.yiban.service;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The one HTTP server of the service; the generated ContextRegister registers every
 * class marked with HttpServerContext on it.
 * */
public class InternalServer {

    private static final String CONTEXT_REGISTER_CLASS = "cn.edu.zenberel.yiban.service.context.ContextRegister";
    private static final int DEFAULT_PORT = 8080;
    private static final InternalServer INSTANCE = new InternalServer();

    private final HttpServer server;

    private InternalServer() {
        try {
            // create() with no address gives an unbound server, so handlers can be registered
            // before main picks the port; a constructor run from a static field can't throw a
            // checked exception, so the IOException is wrapped.
            server = HttpServer.create();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static InternalServer getInstance() {
        return INSTANCE;
    }

    public void register(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /**
     * Loads the generated ContextRegister, whose static block registers the handlers,
     * then binds the server to the port given as the first argument (8080 when none) and starts it.
     * */
    public static void main(String[] args) throws Exception {
        // Class.forName initializes the class and runs its static block, so every context exists
        // before the server binds and accepts requests.
        Class.forName(CONTEXT_REGISTER_CLASS);
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        // A backlog of 0 leaves the queue length to the system default.
        INSTANCE.server.bind(new InetSocketAddress(port), 0);
        INSTANCE.server.start();
    }
}
