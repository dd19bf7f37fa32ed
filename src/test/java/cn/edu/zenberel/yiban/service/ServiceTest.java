/*
 * Tests the annotation processor end to end: each test writes handler sources into a temporary
 * folder, compiles them with the system javac, then inspects the ContextRegister source that javac
 * leaves in the output tree. The first test also starts InternalServer in a child JVM on a free
 * port, waits until it accepts connections, and checks each registered path and an unknown one.
 * The second test checks that a marked class in the default package draws a compiler message and
 * is left out of the register while compilation still succeeds.
 */
package cn.edu.zenberel.yiban.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Compiles user handlers as a user does, with target/classes on javac's class path and no
 * -processor option, so the processor joins through its service file.
 * */
public class ServiceTest {

    /**
     * compile calls newFolder("src"), which fails if that folder already exists, so compile can
     * run only once per test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Holds javac's messages so the default-package test can find the processor's report; JUnit
     * builds a new instance per test, so it starts empty.
     */
    private final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();

    /**
     * A null pkg yields a class in the default package; body is pasted inside a string literal, so
     * it must not contain quotes or backslashes.
     */
    private static String handler(String pkg, String name, String path, String body) {
        return (pkg == null ? "" : "package " + pkg + ";\n")
                + "import cn.edu.zenberel.yiban.service.annotation.HttpServerContext;\n"
                + "import com.sun.net.httpserver.*;\n"
                + "@HttpServerContext(path = \"" + path + "\")\n"
                + "public class " + name + " implements HttpHandler {\n"
                + "    public void handle(HttpExchange e) throws java.io.IOException {\n"
                + "        byte[] b = \"" + body + "\".getBytes();\n"
                + "        e.sendResponseHeaders(200, b.length);\n"
                + "        e.getResponseBody().write(b);\n"
                + "        e.close();\n"
                + "    }\n"
                + "}\n";
    }

    /** Writes each source as its class name, compiles them all into out/ and returns whether javac succeeded. */
    private boolean compile(Path out, String... sources) throws IOException {
        Path src = temp.newFolder("src").toPath();
        List<File> files = new ArrayList<>();
        for (String source : sources) {
            // Takes the public class name, e.g. "Alpha" from "public class Alpha implements",
            // because javac needs the file named after it.
            String name = source.replaceAll("(?s).*public class (\\w+).*", "$1");
            files.add(Files.writeString(src.resolve(name + ".java"), source).toFile());
        }
        Files.createDirectories(out);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null)) {
            // Without -s, javac writes generated sources under the -d directory, which is where
            // generated() looks; call() returns false on any compile error.
            return compiler.getTask(null, fileManager, diagnostics,
                    List.of("-classpath", "target/classes", "-d", out.toString()), null,
                    fileManager.getJavaFileObjectsFromFiles(files)).call();
        }
    }

    /**
     * The path mirrors the ContextRegister class name that InternalServer loads.
     */
    private static String generated(Path out) throws IOException {
        return Files.readString(out.resolve("cn/edu/zenberel/yiban/service/context/ContextRegister.java"));
    }

    private static HttpURLConnection get(int port, String path) throws IOException {
        return (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    }

    @Test
    public void registersMarkedHandlersAndServesThem() throws Exception {
        Path out = temp.getRoot().toPath().resolve("out");
        assertTrue(compile(out, handler("app.one", "Alpha", "/alpha", "from alpha"),
                handler("app.two", "Beta", "/beta", "from beta")));
        String register = generated(out);
        assertTrue(register, register.contains("server.register(\"/alpha\", new Alpha());"));
        assertTrue(register, register.contains("server.register(\"/beta\", new Beta());"));

        int port;
        // Binding port 0 yields a free port, released again before the child binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // out is on the class path so the child's Class.forName finds ContextRegister and the
        // handler classes.
        Process process = new ProcessBuilder(java, "-cp", "target/classes" + File.pathSeparator + out,
                InternalServer.class.getName(), String.valueOf(port)).inheritIO().start();
        try {
            // Any response, even a 404 for "/", proves the server is listening; the loop fails
            // once the child exits or 20 seconds pass.
            long deadline = System.currentTimeMillis() + 20_000;
            while (true) {
                try {
                    get(port, "/").getResponseCode();
                    break;
                } catch (ConnectException e) {
                    assertTrue("server did not start", process.isAlive() && System.currentTimeMillis() < deadline);
                    Thread.sleep(100);
                }
            }
            for (String name : new String[] {"alpha", "beta"}) {
                HttpURLConnection connection = get(port, "/" + name);
                assertEquals(200, connection.getResponseCode());
                try (InputStream in = connection.getInputStream()) {
                    assertEquals("from " + name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            // No context matches /nobody, so the server answers 404 by itself.
            assertEquals(404, get(port, "/nobody").getResponseCode());
        } finally {
            // Waiting for exit keeps the child from outliving the test.
            process.destroy();
            process.waitFor();
        }
    }

    @Test
    public void skipsMarkedClassInDefaultPackage() throws Exception {
        Path out = temp.getRoot().toPath().resolve("out");
        assertTrue(compile(out, handler(null, "Loose", "/loose", "loose"),
                handler("app.one", "Alpha", "/alpha", "from alpha")));
        // The processor reports Loose through a diagnostic, yet compile above still returned true.
        assertTrue(diagnostics.getDiagnostics().stream()
                .anyMatch(d -> d.getMessage(null).contains("Loose is in default package")));
        String register = generated(out);
        assertTrue(register.contains("new Alpha()"));
        assertFalse(register, register.contains("Loose"));
    }
}
