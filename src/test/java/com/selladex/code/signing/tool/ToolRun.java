package com.selladex.code.signing.tool;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.selladex.code.signing.tool.util.AccessToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs CodeSignTool as its users do, as a child process in a working folder whose
 * conf/code_sign_tool.properties points at the stand-in signing service of stubs/, which is
 * started once for all tests on a free port.
 */
final class ToolRun {
    static final String CLASS_PATH = System.getProperty("java.class.path");
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    private static Process stub;
    private static final StringBuffer stubOutput = new StringBuffer();
    private static int port;

    record Result(int exitCode, String output) {}

    private ToolRun() {
    }

    static synchronized int port() throws Exception {
        if (stub == null) {
            stub = new ProcessBuilder(JAVA, "-cp", CLASS_PATH, "stubs/SigningServiceStub.java", "0")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            Thread reader = new Thread(() -> copy(stub.getInputStream(), stubOutput));
            reader.setDaemon(true);
            reader.start();
            port = Integer.parseInt(waitFor(Pattern.compile("listening on http://localhost:(\\d+)"), 0));
            waitFor(Pattern.compile("user new_user"), 0);
        }
        return port;
    }

    /** The base64 TOTP secret that the stand-in printed for an offline credential. */
    static String totpSecret(String credentialId) throws Exception {
        port();
        return waitFor(Pattern.compile("credential " + credentialId + ":.*TOTP secret (\\S+)"), 0);
    }

    static String accessToken(String user, String password) throws Exception {
        return new AccessToken("codesigntool-stub", user, password,
                "http://localhost:" + port() + "/oauth2/token").getAccessToken();
    }

    /** Writes the settings file that the program reads from its working folder. */
    static Path workDir(Path dir) throws Exception {
        Files.createDirectories(dir.resolve("conf"));
        String url = "http://localhost:" + port();
        Files.writeString(dir.resolve("conf/code_sign_tool.properties"), "CLIENT_ID=codesigntool-stub\n"
                + "OAUTH2_ENDPOINT=" + url + "/oauth2/token\nCSC_API_ENDPOINT=" + url + "\n"
                + "TSA_URL=" + url + "/tsa\nTSA_LEGACY_URL=" + url + "/tsa/legacy\n");
        return dir;
    }

    static Result run(Path dir, String... args) throws Exception {
        return run(dir, List.of(), args);
    }

    /**
     * Each answer is typed once its prompt has appeared, since each prompt reads standard input
     * with a Scanner of its own.
     */
    static Result run(Path dir, List<Supplier<String>> answers, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA, "-cp", CLASS_PATH, CodeSignTool.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(workDir(dir).toFile()).redirectErrorStream(true).start();
        Deque<Supplier<String>> pending = new ArrayDeque<>(answers);
        StringBuilder output = new StringBuilder();
        try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
             OutputStream stdin = process.getOutputStream()) {
            int c;
            while ((c = in.read()) != -1) {
                output.append((char) c);
                String text = output.toString();
                if (!pending.isEmpty() && (text.endsWith("continue: ") || text.endsWith("[y/n]? "))) {
                    stdin.write((pending.pop().get() + "\n").getBytes(StandardCharsets.UTF_8));
                    stdin.flush();
                }
            }
        }
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new Result(process.exitValue(), output.toString());
    }

    /** Waits for the OTP that the stand-in sent for an online-OTP credential, in place of a text message. */
    static Supplier<String> sentOtp(String credentialId) {
        int from = stubOutput.length();
        return () -> {
            try {
                return waitFor(Pattern.compile("OTP for credential " + credentialId + ": (\\d+)"), from);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /** The first match printed after the given offset of the stand-in's console. */
    private static String waitFor(Pattern pattern, int from) throws Exception {
        for (int i = 0; i < 600; i++) {
            Matcher matcher = pattern.matcher(stubOutput.substring(from));
            if (matcher.find()) {
                return matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
            }
            Thread.sleep(100);
        }
        fail("The stand-in did not print " + pattern + ":\n" + stubOutput);
        return null;
    }

    private static void copy(InputStream in, StringBuffer to) {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            int c;
            while ((c = reader.read()) != -1) {
                to.append((char) c);
            }
        } catch (IOException e) {
            to.append(e);
        }
    }
}
