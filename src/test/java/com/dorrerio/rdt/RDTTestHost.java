/*
 * Shared setup for the RDT tests: it writes an edited copy of the shipped config into NS_WDIR,
 * builds NSApi instances and test configs with short waits, serves HTML pages over HTTP, and reads
 * back or clears the CJVM message file that sessions write to.
 */
package com.dorrerio.rdt;

import com.dorrerio.rdt.conf.RDTFileConfig;
import com.dorrerio.rdt.conf.RDTTestConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import pacJnvmApi.MessageFactory;
import pacJnvmApi.NSApi;

/**
 * What the host does for a test: NS_WDIR with RDTConfig.dat and the test run's partition, the
 * virtual user's NSApi, the test config, and pages served under the machine's host name.
 */
public class RDTTestHost {
  /**
   * 1234 is the test id that NSApi answers when ns.testid is not set, so this is the folder
   * MessageFactory writes cjvm_messages.log into.
   */
  public static final File TR = new File(RDTConstant.NS_WDIR + "/logs/TR1234");
  public static final String PARTITION = "20261217000000";
  public static final File RBU_LOGS = new File(TR, PARTITION + "/rbu_logs");

  /** The shipped RDTConfig.dat, changed by edit, as NS_WDIR's config. */
  public static void installConfig(Consumer<JsonObject> edit) throws IOException {
    // The path is relative, so tests must run with the project root as the working directory.
    JsonObject conf = JsonParser.parseString(Files.readString(Path.of("src/main/resources/RDT/config/RDTConfig.dat"))).getAsJsonObject();
    // The edit gets only the config member, so edits name keys inside it, such as cloud.
    edit.accept(conf.getAsJsonObject("config"));
    Path target = Path.of(RDTConstant.NS_WDIR, "RDT", "config", "RDTConfig.dat");
    Files.createDirectories(target.getParent());
    Files.writeString(target, conf.toString());
    RDTFileConfig.loadConfigFile(true);
    // Each install also makes the partition's rbu_logs folder; mkdirs does nothing when the folder
    // exists.
    RBU_LOGS.mkdirs();
  }

  public static NSApi newNSApi() {
    NSApi nsApi = new NSApi();
    // A bare NSApi has a null messageFactory, and sessions that send page messages need one.
    nsApi.messageFactory = new MessageFactory();
    return nsApi;
  }

  public static RDTTestConfig config(int mode, String env, Map<String, String> parameters) {
    RDTTestConfig testConfig = RDTTestConfig.builder().mode(mode).deviceType(RDTConstant.DESKTOP).waitTimeOut(3)
        .heroEleWaitTimeout(3).pageLoadIdleTime(200).build();
    // env is put before the other parameters, so an env entry in parameters overrides it.
    testConfig.getParameters().put("env", env);
    testConfig.getParameters().putAll(parameters);
    return testConfig;
  }

  /** Serves each page at /name; answers the base URL under the machine's host name. */
  public static String servePages(Map<String, String> pages) throws IOException {
    // Port 0 lets the system pick a free port, which is read back below for the URL.
    HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
    server.createContext("/", exchange -> {
      // The leading slash is cut, so /index.html looks up index.html; / and unknown names get 404
      // with the body not found.
      String page = pages.get(exchange.getRequestURI().getPath().substring(1));
      byte[] body = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/html");
      exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return "http://" + InetAddress.getLocalHost().getHostName() + ":" + server.getAddress().getPort() + "/";
  }

  public static List<String> cjvmMessages() throws IOException {
    File file = MessageFactory.messageFile();
    // No file means no message was sent since the last clear.
    return file.exists() ? Files.readAllLines(file.toPath()) : List.of();
  }

  public static void clearCjvmMessages() {
    MessageFactory.messageFile().delete();
  }
}
