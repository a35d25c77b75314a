package net.lorletix.games.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.config.ConfigFile;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The authority on what is and what is not switched on.
 *
 * <p><b>Safe default.</b> Without a key - or with a key that doesn't hold up -
 * the plugin falls back to the {@linkplain Tier#FREE free edition}, with
 * {@linkplain Limits#FREE these limits}.</p>
 *
 * <p><b>Grace, not a shutdown.</b> When the licence expires or the server
 * doesn't match, the plugin goes into {@linkplain State#GRACE} for a few days:
 * the features stay on, but the console says why and how much time is left.
 * After that, it falls back to the free edition.</p>
 *
 * <p><b>Online steps are optional.</b> The key is verified locally; the
 * activation server is only contacted when an activation URL is configured.</p>
 */
public final class LicenseService {

  /**
   * Sent as the product parameter to the activation server and used as the key looked up in the
   * other plugin's licenses.yml.
   */
  public static final String PRODUCT = "shadowgames";

  public enum Tier {
    /** No valid key: the plugin is reduced to a useful demo. */
    FREE,
    /** A verified licence, for the full plugin. */
    PREMIUM,
    /** The universal creator key: everything, no terms. */
    CREATOR
  }

  /**
   * GRACE is only ever set together with Tier.PREMIUM by grace(); FREE always goes with Tier.FREE.
   */
  public enum State {
    ACTIVE,
    /** The features stay on, but the clock is ticking. */
    GRACE,
    FREE
  }

  private final GamesCore core;

  /**
   * Volatile because worker threads read these, while check() writes them under the instance lock.
   */
  private volatile Tier tier = Tier.FREE;
  private volatile State state = State.FREE;
  private volatile String reason = "license.reason.free";
  private volatile License license;
  private volatile String key;
  /** Epoch day on which grace ends. 0 means no grace in progress. */
  private volatile long graceUntil;

  /**
   * Read from the main config once, in start(); reload() does not refresh them.
   */
  private int graceDays = 7;
  private String activationUrl = "";
  private String publicIpUrl = "https://api.ipify.org";
  private boolean resolvePublicIp = true;
  /** Every address this server answers on, from the local configuration
   *  plus the public address when it could be resolved. Lowercased,
   *  so comparisons don't get caught out by upper or lower case. */
  private final Set<String> addresses = Collections.synchronizedSet(new LinkedHashSet<>());
  /** Local revocation list, extended by the activation server's answers. */
  private final Set<String> revoked = new LinkedHashSet<>();
  /** Features already announced as off, so as not to flood the console. */
  private final Set<String> announced = Collections.synchronizedSet(new LinkedHashSet<>());

  public LicenseService(GamesCore core) {
    this.core = core;
  }

  public void start() {
    ConfigFile cfg = core.configs().main();
    if (cfg != null) {
      graceDays = cfg.getInt("license.grace-days", 7, 0, 60);
      activationUrl = cfg.getString("license.activation-url", "").trim();
      resolvePublicIp = cfg.getBool("license.resolve-public-ip", true);
      publicIpUrl = cfg.getString("license.public-ip-url", "https://api.ipify.org").trim();
    }
    // Order matters: addresses and revocations must be in place before the first check(), and
    // banner() reports what that check decided.
    collectAddresses();
    loadRevocations();
    this.key = readKey();
    check();
    banner();
    // Recheck every fifteen minutes, so that natural expiry is caught
    // without having to restart the server. Local and offline.
    core.scheduler().repeating(20L * 60L * 15L, this::check);
    if (resolvePublicIp && !publicIpUrl.isEmpty()) {
      // Resolved off the main thread so startup never waits on the network. Until it answers, a
      // licence bound to the public address sits in wrong-server grace.
      core.scheduler().async(this::resolvePublicIp);
    }
    if (!activationUrl.isEmpty()) {
      core.scheduler().async(this::activateOnline);
      // 20 * 60 * 60 * 3 = 216000 ticks, three hours. The repeating task only hands the HTTP call
      // to a worker thread.
      core.scheduler().repeating(20L * 60L * 60L * 3L, () -> core.scheduler().async(this::activateOnline));
    }
  }

  /**
   * The first non-blank source wins: environment variable, system property, license.yml,
   * license.key in the main config, then the other plugin's file. Returns null when none has a
   * key. Reaching license.yml creates it if it is missing.
   */
  private String readKey() {
    String fromEnv = System.getenv("SHADOWGAMES_LICENSE");
    if (fromEnv != null && !fromEnv.isBlank()) {
      return fromEnv.trim();
    }
    String fromProp = System.getProperty("shadowgames.license");
    if (fromProp != null && !fromProp.isBlank()) {
      return fromProp.trim();
    }
    ConfigFile lf = licenseFile();
    String stored = lf.getString("key", "");
    if (!stored.isBlank()) {
      return stored.trim();
    }
    ConfigFile main = core.configs().main();
    String inline = main == null ? "" : main.getString("license.key", "");
    if (!inline.isBlank()) {
      return inline.trim();
    }
    return fromShadowControl();
  }

  /** Borrows the key from ShadowControl's {@code licenses.yml} when it's
   *  installed. Read only. Returns {@code null} when there is none; it never
   *  fails, because a missing or unreadable file mustn't stop the plugin
   *  from starting. */
  private String fromShadowControl() {
    try {
      // The plugins folder is taken to be the parent of this plugin's data folder.
      File plugins = core.configs().dataFolder().getParentFile();
      if (plugins == null) {
        return null;
      }
      File file = new File(new File(plugins, "ShadowControl"), "licenses.yml");
      if (!file.isFile()) {
        return null;
      }
      YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
      String key = yaml.getString(PRODUCT, "");
      return key == null || key.isBlank() ? null : key.trim();
    } catch (Exception e) {
      return null;
    }
  }

  private ConfigFile licenseFile() {
    ConfigFile lf = core.configs().open("license.yml");
    if (!lf.exists()) {
      // Create the file with an empty key, showing where to put it.
      lf.set("key", "");
      lf.save();
    }
    return lf;
  }

  /**
   * Re-evaluates the current key. Local, and enough for every natural
   * transition: expiry, mismatched server, valid key.
   */
  public synchronized void check() {
    // May run with a null key, when readKey() found nothing.
    LicenseKey.Result r = LicenseKey.verify(key);
    if (!r.ok()) {
      this.license = null;
      String why;
      switch (r.status()) {
        case MISSING -> why = "license.reason.free";
        case MALFORMED -> why = "license.reason.malformed";
        case UNSUPPORTED -> why = "license.reason.unsupported";
        case TAMPERED -> why = "license.reason.tampered";
        // Every other failure status is reported as forged.
        default -> why = "license.reason.forged";
      }
      free(why);
      return;
    }
    License lic = r.license();
    this.license = lic;
    if (lic.isUniversal()) {
      // The universal key skips revocation, buyer, expiry and server checks.
      this.tier = Tier.CREATOR;
      this.state = State.ACTIVE;
      this.reason = "license.reason.creator";
      this.graceUntil = 0;
      return;
    }
    // Both sides are lowercased, matching how loadRevocations() and activateOnline() store ids.
    if (revoked.contains(lic.id().toLowerCase(Locale.ROOT))) {
      free("license.reason.revoked");
      return;
    }
    // Spigot licences must match the downloader id baked into the jar, when there is one.
    String mine = lic.buyer().trim();
    Integer downloader = spigotDownloader();
    // Rejects only when all four hold: the jar has an id, the licence names a buyer, the platform
    // is Spigot, and the two differ. A jar without an id lets any buyer through.
    if (downloader != null && !mine.isEmpty() && lic.platform() == License.Platform.SPIGOT && !String.valueOf(downloader).equals(mine)) {
      free("license.reason.wrong-buyer");
      return;
    }
    // Expiry is checked before the server match, so an expired licence gets a fixed deadline.
    // Example: expires on epoch day 20000 with graceDays 7 stays Premium through day 20007.
    if (lic.isExpired()) {
      grace(lic.expires() + graceDays, "license.reason.expired");
      return;
    }
    // Copied because allows() takes a list, while the set is shared with worker threads.
    if (!lic.allows(new ArrayList<>(addresses))) {
      // The address may not have been resolved yet: grace is measured in
      // days from today, so one slow lookup doesn't drop the server to the free edition.
      grace(LocalDate.now().toEpochDay() + graceDays, "license.reason.wrong-server");
      return;
    }
    this.tier = Tier.PREMIUM;
    this.state = State.ACTIVE;
    this.reason = "license.reason.ok";
    this.graceUntil = 0;
  }

  private void free(String why) {
    this.tier = Tier.FREE;
    this.state = State.FREE;
    this.reason = why;
    this.graceUntil = 0;
  }

  /** Keeps the features on only until {@code until}; after that, free edition. */
  private void grace(long until, String why) {
    this.reason = why;
    this.graceUntil = until;
    // Inclusive: on the day equal to until the features are still on.
    boolean inside = LocalDate.now().toEpochDay() <= until;
    this.tier = inside ? Tier.PREMIUM : Tier.FREE;
    this.state = inside ? State.GRACE : State.FREE;
  }

  public Tier tier() {
    return tier;
  }

  public State state() {
    return state;
  }

  public License license() {
    return license;
  }

  public String reasonKey() {
    return reason;
  }

  /** {@code true} in both {@link Tier#PREMIUM} and {@link Tier#CREATOR}. */
  public boolean isPremium() {
    return tier != Tier.FREE;
  }

  public long graceDaysLeft() {
    // Example: until 20007 and today 20005 gives 2. On the last grace day itself this gives 0
    // while the state is still GRACE.
    return graceUntil <= 0 ? 0 : Math.max(0, graceUntil - LocalDate.now().toEpochDay());
  }

  public Limits limits() {
    return tier == Tier.FREE ? Limits.FREE : Limits.FULL;
  }

  /** Returns {@code allowed}; the first time a feature is off, says so in the console. */
  public boolean feature(String name, boolean allowed) {
    if (allowed) return true;
    // Remembered for the life of the service; reload() does not clear it, so each feature is
    // announced at most once.
    if (announced.add(name)) {
      core.log().info("[Premium] " + name + " is off in the free edition.");
    }
    return false;
  }

  /** Requires Premium for {@code sender}; tells them so if they don't have it. */
  public boolean require(CommandSender sender, String featureKey) {
    // Grace counts as Premium here, because grace() keeps the PREMIUM tier. A null sender just
    // gets false.
    if (isPremium()) return true;
    if (sender != null) {
      core.messages().send(sender, "license.premium-only",
              "feature", core.messages().string(featureKey));
    }
    return false;
  }

  /**
   * Replaces the key and re-evaluates. Verifies the key offline first; an
   * invalid key is not stored. A valid one is saved to {@code license.yml},
   * re-checked locally and, if configured, sent to the activation server.
   *
   * @return the result of verifying what was just entered
   */
  public synchronized LicenseKey.Result activate(String candidate) {
    LicenseKey.Result r = LicenseKey.verify(candidate);
    // Nothing is stored on failure, so the current key and state stay as they were.
    if (!r.ok()) {
      return r;
    }
    // The stored key has all whitespace removed, so a key pasted across several lines is saved as
    // one token.
    this.key = candidate.replaceAll("\\s+", "");
    ConfigFile lf = licenseFile();
    lf.set("key", this.key);
    lf.save();
    check();
    if (!activationUrl.isEmpty()) {
      // Scheduled after check() so that license already holds the new licence when
      // activateOnline() snapshots it.
      core.scheduler().async(this::activateOnline);
    }
    return r;
  }

  // ----- Various addresses and fingerprint -------------------------

  /** Builds the list of own addresses: the bound IP, the configured
   *  {@code core.server-ip}, the local host and the IPv4 addresses of every
   *  active non-loopback interface. The public address is added later by
   *  {@link #resolvePublicIp()}. */
  private void collectAddresses() {
    try {
      // Each source has its own try, so one failing source doesn't skip the ones after it.
      String ip = Bukkit.getIp();
      if (ip != null && !ip.isBlank()) {
        addresses.add(ip.toLowerCase(Locale.ROOT));
      }
    } catch (Throwable ignored) {}
    ConfigFile main = core.configs().main();
    if (main != null) {
      String advertised = main.getString("core.server-ip", "");
      if (!advertised.isBlank()) {
        addresses.add(advertised.trim().toLowerCase(Locale.ROOT));
      }
    }
    try {
      InetAddress local = InetAddress.getLocalHost();
      addresses.add(local.getHostName().toLowerCase(Locale.ROOT));
      addresses.add(local.getHostAddress().toLowerCase(Locale.ROOT));
    } catch (Exception ignored) {}
    try {
      for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!nic.isUp() || nic.isLoopback()) continue;
        for (InetAddress address : Collections.list(nic.getInetAddresses())) {
          // Only IPv4 addresses are taken from interfaces.
          if (!address.isLoopbackAddress() && !address.isLinkLocalAddress() && address instanceof Inet4Address) {
            addresses.add(address.getHostAddress().toLowerCase(Locale.ROOT));
          }
        }
      }
    } catch (Exception e) {
      // Nothing more than what we already have.
    }
  }

  /** Asks the configured service for this server's public address, one GET,
   *  in a worker thread. A failure never withdraws a licence: it simply adds
   *  nothing to the known addresses. A new address triggers a re-check on
   *  the main thread. */
  private void resolvePublicIp() {
    String body = fetch(publicIpUrl);
    if (body == null) return;
    String ip = body.trim().toLowerCase(Locale.ROOT);
    // Plain sanity check on the answer's length, not a full IP validation.
    if (ip.isEmpty() || ip.length() > 64) return;
    // add() returns false for an address already known, so a repeat answer causes no recheck.
    if (addresses.add(ip)) {
      core.scheduler().sync(() -> {
        Tier before = tier;
        check();
        // Logs only when the recheck moved the tier into Premium or Creator.
        if (tier != before && isPremium()) {
          core.log().info("Licence: public address " + ip + " recognised.");
        }
      });
    }
  }

  // ----- Online step (opt-in) ------------------------------------

  private void activateOnline() {
    // Snapshot, because check() may set the field to null while this runs on a worker thread.
    // Universal keys are reported too, but check() never applies revocation to them.
    License lic = license;
    if (lic == null) return;
    String q = "product=" + PRODUCT
            + "&id=" + urlSafe(lic.id())
            + "&fingerprint=" + fingerprint()
            + "&version=" + urlSafe(core.plugin().getPluginMeta().getVersion())
            + "&players=" + Bukkit.getMaxPlayers();
    String response = fetch(endpoint("check") + "?" + q);
    if (response == null) return;
    // Only two answers matter: "revoked" (take the licence away, visibly)
    // and anything else (let it be).
    String lower = response.toLowerCase(Locale.ROOT);
    // A plain substring match on the lowercased body. "\"ok\":false" must appear exactly, with no
    // spaces. A failed or null call changes nothing.
    if (lower.contains("revoked") || lower.contains("\"ok\":false")) {
      core.scheduler().sync(() -> {
        revoked.add(lic.id().toLowerCase(Locale.ROOT));
        check();
        core.log().severe("Licence revoked by the activation server: the plugin falls back to the free edition.");
      });
    }
  }

  private String endpoint(String path) {
    // Drops one trailing slash, so a base ending in "/" still gives base + "/check" without a
    // doubled slash.
    String base = activationUrl.endsWith("/")
            ? activationUrl.substring(0, activationUrl.length() - 1)
            : activationUrl;
    return base + "/" + path;
  }

  /**
   * Redeems {@code code} against the activation server and activates what comes back.
   *
   * <p>Needs a configured activation URL. The returned key goes through the
   * same {@link LicenseKey} verification as any other; an invalid one is
   * reported and not stored.</p>
   */
  public void claim(CommandSender sender, String code) {
    if (activationUrl.isEmpty()) {
      core.messages().send(sender, "license.claim-no-url");
      return;
    }
    core.messages().send(sender, "license.claim-sent");
    // Built on the calling thread. It holds the addresses known right now, and a fingerprint that
    // changes once the public address is added.
    String body =
        "{"
            + jsonString("product") + ":" + jsonString(PRODUCT) + ","
            + jsonString("code") + ":" + jsonString(code) + ","
            + jsonString("fingerprint") + ":" + jsonString(fingerprint()) + ","
            + jsonString("addresses") + ":" + jsonArray(new ArrayList<>(addresses)) + ","
            + jsonString("version") + ":" + jsonString(core.plugin().getPluginMeta().getVersion()) + ","
            + jsonString("players") + ":" + Bukkit.getMaxPlayers()
            + "}";
    core.scheduler()
        .async(
            () -> {
              String response = post(endpoint("claim"), body);
              core.scheduler().sync(() -> finishClaim(sender, response));
            });
  }

  /** Main thread: activates the returned key and reports the result to the sender. */
  private void finishClaim(CommandSender sender, String response) {
    if (response == null) {
      core.messages().send(sender, "license.claim-failed",
              "reason", core.messages().string("license.claim-unreachable"));
      return;
    }
    // Any reply with a "key" string counts as an issued key, whatever its HTTP status, since
    // post() reads every status.
    String issued = jsonString(response, "key");
    if (issued == null) {
      // A refusal carries its reason: show it as the server sent it.
      String reason = jsonString(response, "reason");
      core.messages().send(sender, "license.claim-failed", "reason", reason == null ? "?" : reason);
      return;
    }
    // Runs on the main thread. It goes through the same offline verification, storage and recheck
    // as a typed key.
    LicenseKey.Result result = activate(issued);
    if (!result.ok()) {
      core.messages().send(sender, "license.claim-failed", "reason", result.status().name());
      return;
    }
    core.messages().send(sender, "license.activate-ok", "licence", result.license().describe());
    core.messages().send(sender, "license.tier", "tier", tier.name());
    banner();
  }

  /** Plain JSON string with escapes, nothing more, to avoid a dependency. */
  private static String jsonString(String value) {
    StringBuilder out = new StringBuilder(value.length() + 8).append('"');
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '"' -> out.append("\\\"");
        case '\\' -> out.append("\\\\");
        case '\n' -> out.append("\\n");
        case '\r' -> out.append("\\r");
        case '\t' -> out.append("\\t");
        default -> out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : c);
      }
    }
    return out.append('"').toString();
  }

  private static String jsonArray(List<String> values) {
    StringBuilder out = new StringBuilder("[");
    for (int i = 0; i < values.size(); i++) {
      if (i > 0) out.append(',');
      out.append(jsonString(values.get(i)));
    }
    return out.append(']').toString();
  }

  /**
   * Reads a string field, with its escapes, out of a reply.
   * Flat on purpose: the replies are small and simple.
   */
  static String jsonString(String json, String field) {
    // Finds the first occurrence of the quoted name anywhere in the text, even inside a value or a
    // nested object. It returns null when that field's value is not a string.
    String marker = "\"" + field + "\"";
    int at = json.indexOf(marker);
    if (at < 0) return null;
    int colon = json.indexOf(':', at + marker.length());
    if (colon < 0) return null;
    int q = colon + 1;
    while (q < json.length() && Character.isWhitespace(json.charAt(q))) q++;
    if (q >= json.length() || json.charAt(q) != '"') return null;
    StringBuilder out = new StringBuilder();
    for (int i = q + 1; i < json.length(); i++) {
      char c = json.charAt(i);
      // An unescaped quote ends the value. Running off the end without one returns null.
      if (c == '"') return out.toString();
      if (c != '\\') {
        out.append(c);
        continue;
      }
      if (++i >= json.length()) return null;
      switch (json.charAt(i)) {
        case 'n' -> out.append('\n');
        case 'r' -> out.append('\r');
        case 't' -> out.append('\t');
        case 'u' -> {
          if (i + 4 >= json.length()) return null;
          try {
            out.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
          } catch (NumberFormatException e) {
            return null;
          }
          i += 4;
        }
        // Any other escaped character is kept as is, so \" gives " and \\ gives \.
        default -> out.append(json.charAt(i));
      }
    }
    return null;
  }

  // ----- JDK's own HTTP, no dependencies ------------

  private String post(String url, String body) {
    // A new client for each call, closed by the try-with-resources.
    try (HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()) {
      HttpRequest req = HttpRequest.newBuilder(URI.create(url))
              .timeout(Duration.ofSeconds(10))
              .header("Content-Type", "application/json")
              .header("User-Agent", "ShadowGames/" + core.plugin().getPluginMeta().getVersion())
              .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
              .build();
      HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
      // A refusal carries its reason in the body, so any status is read.
      String out = res.body();
      // A body over 8192 characters is treated like no answer, and finishClaim() reports it as
      // unreachable.
      return out == null || out.length() > 8192 ? null : out;
    } catch (Exception e) {
      return null;
    }
  }

  private String fetch(String url) {
    try (HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()) {
      HttpRequest req = HttpRequest.newBuilder(URI.create(url))
          .timeout(Duration.ofSeconds(5))
          .header("User-Agent", "ShadowGames/" + core.plugin().getPluginMeta().getVersion())
          .GET()
          .build();
      HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
      // Unlike post(), only a 200 reply is used.
      if (res.statusCode() != 200) return null;
      String body = res.body();
      // Any reply we care about is short; anything longer is ignored.
      return body == null || body.length() > 4096 ? null : body;
    } catch (Exception e) {
      // No network, or it failed fast. Nothing happens: the licence doesn't suffer.
      return null;
    }
  }

  private static String urlSafe(String v) {
    // Keeps only letters, digits, '_', '.' and '-'. Example: "1.2+b5" becomes "1.2b5", and null
    // becomes "".
    return v == null ? "" : v.replaceAll("[^A-Za-z0-9_.\\-]", "");
  }

  /**
   * Machine fingerprint: the first 32 hex digits of a SHA-256 over the
   * sorted addresses and the server port.
   */
  public String fingerprint() {
    StringBuilder raw = new StringBuilder();
    List<String> all = new ArrayList<>(addresses);
    Collections.sort(all);
    for (String a : all) raw.append(a).append('|');
    raw.append(Bukkit.getPort());
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] digest = md.digest(raw.toString().getBytes(StandardCharsets.UTF_8));
      return LicenseKey.hex(digest).substring(0, 32);
    } catch (Exception e) {
      // SHA-256 is guaranteed by the JDK specification.
      return "0".repeat(32);
    }
  }

  /**
   * The buyer's SpigotMC id, read from the {@code user=} line of
   * {@code license/spigot.txt} in the jar. An empty or unreplaced
   * placeholder value (starting with {@code %%}) counts as none.
   *
   * @return the buyer's id, or {@code null} if there's none to read.
   */
  private Integer spigotDownloader() {
    // Read from the jar again on every check(). The first line starting with "user=" decides, e.g.
    // "user=12345" gives 12345.
    try (InputStream in = core.plugin().getResource("license/spigot.txt")) {
      if (in == null) return null;
      try (BufferedReader r = new BufferedReader(
              new InputStreamReader(in, StandardCharsets.UTF_8))) {
        String line;
        while ((line = r.readLine()) != null) {
          if (!line.startsWith("user=")) continue;
          String value = line.substring(5).trim();
          if (value.isEmpty() || value.startsWith("%%")) return null; // Not processed = not attested.
          try {
            return Integer.valueOf(value);
          } catch (NumberFormatException notANumber) {
            return null;
          }
        }
      }
    } catch (Exception e) {
      return null; // We don't fail because of something secondary.
    }
    return null;
  }

  // ----- Revocation list ---------------------------------------

  /**
   * Reads {@code /license/revoked.txt}: one licence id per line,
   * blank lines and lines starting with {@code #} are skipped.
   */
  private void loadRevocations() {
    try (InputStream in = core.plugin().getResource("license/revoked.txt")) {
      if (in == null) return;
      try (BufferedReader r = new BufferedReader(
              new InputStreamReader(in, StandardCharsets.UTF_8))) {
        String line;
        while ((line = r.readLine()) != null) {
          String id = line.trim();
          // Lowercased so that check() can match ids without regard to case.
          if (!id.isEmpty() && !id.startsWith("#")) revoked.add(id.toLowerCase(Locale.ROOT));
        }
      }
    } catch (Exception e) {
      // Without the list, no licence is revoked locally.
    }
  }

  // ----- Banner and reload -------------------------------------

  private void banner() {
    Logger log = core.log();
    License lic = license;
    // Reports whatever the last check() decided. It is called after check() in start(), reload()
    // and finishClaim().
    switch (state) {
      case ACTIVE -> {
        if (tier == Tier.CREATOR && lic != null) {
          log.info("Licence: creator key (" + lic.owner() + "). Everything enabled.");
        } else if (lic != null) {
          log.info("Premium licence: " + lic.describe() + ".");
          // Warns at 7 days or fewer.
          if (!lic.isPerpetual() && lic.daysLeft() <= 7) {
            log.warning("The licence expires in " + lic.daysLeft() + " days.");
          }
        }
      }
      case GRACE -> {
        log.warning("=================================================");
        log.warning(" ShadowGames Premium: grace period.");
        log.warning(" Reason: " + core.messages().string(reason));
        log.warning(" Days left: " + graceDaysLeft());
        log.warning(" After that the plugin falls back to the free edition.");
        log.warning("=================================================");
      }
      case FREE -> {
        Limits l = Limits.FREE;
        log.info("=================================================");
        log.info(" ShadowGames - FREE edition");
        // license.reason.free is the reason when there was no key at all.
        if (!"license.reason.free".equals(reason)) {
          // Those who arrived with a key are told why it isn't usable.
          log.warning(" Key not usable: " + core.messages().string(reason));
        }
        // Free games are listed sorted; the total counts every registered game.
        log.info(" Games: " + l.games().size() + " of " + core.games().ids().size()
                + " (" + String.join(", ", new TreeSet<>(l.games())) + ")");
        log.info(" Arenas: max " + l.maxArenas() + " | Concurrent matches: max " + l.maxMatches()
                + " | Online players: max " + l.maxOnlinePlayers());
        log.info(" Disabled: MySQL, multi-server, ranked,");
        log.info("             tournaments, achievements, cosmetics,");
        log.info("             custom content from other plugins.");
        log.info(" Activate with: /sg license activate <key>");
        log.info("=================================================");
      }
    }
  }

  /**
   * Re-reads only the key. Grace days, URLs, addresses and revocations stay as read at start.
   */
  public void reload() {
    this.key = readKey();
    check();
    banner();
  }

  /** The key, masked for display. */
  public String maskedKey() {
    return LicenseKey.mask(key);
  }
}
