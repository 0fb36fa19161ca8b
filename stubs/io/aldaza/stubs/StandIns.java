package io.aldaza.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.aldaza.Json;
import io.aldaza.util.Crypto;
import io.aldaza.util.Random;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-ins' launcher, not part of the library: starts the stand-ins for the servers that can't be
 * had here (the KDS, the message service and the key delegate) on localhost, with the ports and
 * API keys of a configuration. On first start it makes their key material under target/stubs/: a
 * TLS key and certificate for localhost, the trust store that clients point
 * javax.net.ssl.trustStore at, and the KDS's root and KDS keys, with the root also as kds-root.pem.
 * Later starts reuse them.
 */
public class StandIns {
  static final File DIR = new File("target/stubs");
  static final char[] PASSWORD = "stand-ins".toCharArray();
  private static final long YEAR = 365L * 24 * 3600 * 1000;

  public final MessageService messageService;

  /**
   * Starts every stand-in from default.config in the working directory, and runs until stopped.
   */
  public static void main(String[] args) throws Exception {
    Json config = Json.parse(Files.readAllBytes(Path.of("default.config")));
    new StandIns(config);
    System.out.printf("Stand-ins running on localhost: KDS %d, message service %d, key delegate %d.%n",
      config.get("kds_port").toInt(), config.get("msg_port").toInt(), delegatePort(config));
    Thread.currentThread().join();
  }

  public StandIns(Json config) throws Exception {
    Crypto.init();
    KeyStore keys = keyMaterial();
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore("tls", keys), PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);

    new Kds(config.get("kds_port").toInt(), config.get("kds_api_key").toString(), tls,
      (PrivateKey) keys.getKey("kds", PASSWORD), (X509Certificate) keys.getCertificate("kds"));
    messageService = new MessageService(config.get("msg_port").toInt(), config.get("msg_api_key").toString(), tls);
    messageService.start();
    new KeyDelegate(delegatePort(config), config.get("delegate_api_key").toString(), tls);
  }

  private static int delegatePort(Json config) {
    return config.has("delegate_port") ? config.get("delegate_port").toInt() : 18445;
  }

  /**
   * Loads target/stubs/stubs.p12, made first with the trust store and kds-root.pem beside it.
   */
  private static synchronized KeyStore keyMaterial() throws Exception {
    File file = new File(DIR, "stubs.p12");
    if (!file.exists()) {
      makeKeyMaterial(file);
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(file)) {
      keys.load(in, PASSWORD);
    }
    return keys;
  }

  private static void makeKeyMaterial(File file) throws Exception {
    DIR.mkdirs();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(null, null);

    KeyPair tls = Crypto.generateKeyPair();
    X500Name localhost = new X500Name("CN=localhost");
    X509Certificate tlsCertificate = issue(localhost, tls.getPrivate(), localhost,
      SubjectPublicKeyInfo.getInstance(tls.getPublic().getEncoded()), false,
      new GeneralNames(new GeneralName[] {
        new GeneralName(GeneralName.dNSName, "localhost"),
        new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
    keys.setKeyEntry("tls", tls.getPrivate(), PASSWORD, new Certificate[] {tlsCertificate});

    KeyPair root = Crypto.generateKeyPair();
    X500Name rootName = new X500Name("CN=Stand-in KDS Root");
    X509Certificate rootCertificate = issue(rootName, root.getPrivate(), rootName,
      SubjectPublicKeyInfo.getInstance(root.getPublic().getEncoded()), true, null);
    keys.setKeyEntry("root", root.getPrivate(), PASSWORD, new Certificate[] {rootCertificate});

    KeyPair kds = Crypto.generateKeyPair();
    X509Certificate kdsCertificate = issue(rootName, root.getPrivate(), new X500Name("CN=Stand-in KDS"),
      SubjectPublicKeyInfo.getInstance(kds.getPublic().getEncoded()), true, null);
    keys.setKeyEntry("kds", kds.getPrivate(), PASSWORD, new Certificate[] {kdsCertificate, rootCertificate});

    KeyStore trustStore = KeyStore.getInstance("PKCS12");
    trustStore.load(null, null);
    trustStore.setCertificateEntry("localhost", tlsCertificate);
    try (OutputStream out = new FileOutputStream(new File(DIR, "truststore.p12"))) {
      trustStore.store(out, PASSWORD);
    }
    Files.writeString(new File(DIR, "kds-root.pem").toPath(), pem(rootCertificate));
    try (OutputStream out = new FileOutputStream(file)) {
      keys.store(out, PASSWORD);
    }
  }

  private static KeyStore keyStore(String alias, KeyStore from) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(null, null);
    keys.setKeyEntry(alias, from.getKey(alias, PASSWORD), PASSWORD, from.getCertificateChain(alias));
    return keys;
  }

  /**
   * A certificate valid from a minute ago for a year, signed with SHA256withECDSA.
   */
  static X509Certificate issue(X500Name issuer, PrivateKey signer, X500Name subject, SubjectPublicKeyInfo key,
                               boolean ca, GeneralNames alternativeNames) throws Exception {
    long now = System.currentTimeMillis();
    X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, new BigInteger(1, Random.generateRandom(8)),
      new Date(now - 60_000), new Date(now + YEAR), subject, key);
    if (ca) {
      builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    }
    if (alternativeNames != null) {
      builder.addExtension(Extension.subjectAlternativeName, false, alternativeNames);
    }
    return new JcaX509CertificateConverter().getCertificate(
      builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
  }

  static String pem(Object object) throws IOException {
    StringWriter text = new StringWriter();
    try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
      writer.writeObject(object);
    }
    return text.toString();
  }

  /**
   * A JSON route of an HTTPS stand-in; what it throws is answered as {"error": message}.
   */
  @FunctionalInterface
  interface Route {
    Json answer(Json request) throws Exception;
  }

  /**
   * An HTTPS server on localhost that answers each POSTed JSON body through the route of its path,
   * one request at a time.
   */
  static HttpsServer serve(int port, SSLContext tls, Map<String, Route> routes) throws IOException {
    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    routes.forEach((path, route) -> server.createContext("/" + path, exchange -> {
      Json answer;
      try {
        answer = route.answer(Json.parse(exchange.getRequestBody().readAllBytes()));
      } catch (Exception e) {
        answer = new Json().set("error", String.valueOf(e.getMessage()));
      }
      byte[] body = answer.toUTF8();
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    }));
    server.start();
    return server;
  }
}
