import io.aldaza.DelegateClient;
import io.aldaza.Future;
import io.aldaza.Json;
import io.aldaza.riks.Message;
import io.aldaza.riks.RiksKit;
import io.aldaza.riks.WhitelistAdapter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The library's example, run after the stand-ins were started: two users share a RIKS message,
 * then a key delegate session keeps a token. Settings come from default.config.
 * Arguments: the two users' names, fresh per run when left out.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    // Eight characters of a random UUID make the default names and the token differ on every run,
    // so a rerun does not reuse earlier ones.
    String run = UUID.randomUUID().toString().substring(0, 8);
    String alice = args.length > 0 ? args[0] : "alice-" + run;
    String bob = args.length > 1 ? args[1] : "bob-" + run;

    // Alice's whitelist prints every request it sees and grants keys to bob only, as an already
    // completed Future.
    RiksKit aliceKit = new RiksKit(alice, "alice's password", new WhitelistAdapter((uid, keySpace, keyID) -> {
      System.out.printf("%s's whitelist grants %s key %s of key space %s: %b%n", alice, uid, keyID, keySpace, uid.equals(bob));
      return new Future<>(uid.equals(bob));
    }));
    // Bob's whitelist refuses everyone, since the example only needs bob to decrypt.
    RiksKit bobKit = new RiksKit(bob, "bob's password", new WhitelistAdapter((uid, keySpace, keyID) -> new Future<>(false)));

    byte[] message = aliceKit.encrypt(new Message("Hello, Bob!".getBytes(StandardCharsets.UTF_8)), "greetings")
      .get(30, TimeUnit.SECONDS);
    Message decrypted = bobKit.decrypt(message).get(30, TimeUnit.SECONDS);
    System.out.printf("%s decrypted %s's message: %s%n", bob, alice, new String(decrypted.getSecretData(), StandardCharsets.UTF_8));

    Json config = Json.parse(Files.readAllBytes(Path.of("default.config")));
    DelegateClient.Session session = new DelegateClient(config.get("delegate_host").toString(),
      config.get("delegate_port").toInt(), config.get("delegate_spid").toString(), false,
      config.get("delegate_api_key").toString()).open();
    // Preregistering and then collecting the same token name in key space "example" should show
    // the same secret twice.
    System.out.println("Key delegate, preregistered: " + session.preregister("token-" + run, "example").toEncoded());
    System.out.println("Key delegate, collected: " + session.collect("token-" + run, "example").toEncoded());
    // The session is closed here because System.exit below ends the program without closing it.
    session.close();
    // The kits' connections stay open, so the example ends the program itself.
    System.exit(0);
  }
}
