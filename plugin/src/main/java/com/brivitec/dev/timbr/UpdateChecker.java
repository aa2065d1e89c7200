package com.brivitec.dev.timbr;

import com.brivitec.dev.timbr.scheduler.SchedulerUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Looks up the latest release on Modrinth and Spigot, and handles the /timbr command.
 */
public final class UpdateChecker implements CommandExecutor {

    /**
     * Applied both to opening the connection and to each request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    private static final String DEFAULT_MODRINTH_API = "https://api.modrinth.com";
    private static final String DEFAULT_SPIGOT_API = "https://api.spigotmc.org";

    private final TreeCapitator plugin;

    /**
     * Receives the result of an update check.
     */
    @FunctionalInterface
    public interface UpdateCallback {
        /**
         * Called once per check, off the main thread.
         *
         * @param source  "Modrinth" or "Spigot", or null when no newer version was found
         * @param version the newer version, or null
         * @param url     the page of the newer version, or null
         */
        void onResult(String source, String version, String url);
    }

    /**
     * A newer version and where to get it.
     *
     * @param source  "Modrinth" or "Spigot"
     * @param version the newer version
     * @param url     the download page
     */
    public record UpdateInfo(String source, String version, String url) {
    }

    /**
     * Creates a new UpdateChecker.
     *
     * @param plugin the plugin whose version is checked
     */
    public UpdateChecker(TreeCapitator plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks Modrinth, then Spigot, for a version newer than the running one.
     *
     * @param modrinthId the Modrinth project id or slug, or null to skip Modrinth
     * @param spigotId   the Spigot resource id, or 0 or less to skip Spigot
     * @param callback   called once with the newer version, or with nulls when there is none
     */
    public void checkAsync(String modrinthId, int spigotId, UpdateCallback callback) {
        // Config and plugin data are read here, on the calling thread
        String current = plugin.getDescription().getVersion();
        String modrinthApi = apiBase("update-checker.modrinth-api", DEFAULT_MODRINTH_API);
        String spigotApi = apiBase("update-checker.spigot-api", DEFAULT_SPIGOT_API);
        // Sent with every request, identifying the plugin and its running version to the APIs.
        String userAgent = "Timbr/" + current + " (update checker)";

        // The HTTP calls block, so the whole lookup runs off the calling thread, with a fresh
        // client for each check.
        SchedulerUtil.runAsync(plugin, () -> {
            // NORMAL follows redirects except those from HTTPS to HTTP.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(TIMEOUT)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();

            if (modrinthId != null) {
                String latest = fetchModrinth(client, userAgent, modrinthApi, modrinthId);
                // Modrinth takes precedence. Spigot is asked only when Modrinth has nothing newer
                // or its lookup failed.
                if (latest != null && isNewer(latest, current)) {
                    callback.onResult("Modrinth", latest,
                            "https://modrinth.com/plugin/" + modrinthId + "/version/" + latest);
                    // Each branch returns after its callback, so the callback runs exactly once
                    // per check.
                    return;
                }
            }

            if (spigotId > 0) {
                String latest = fetchSpigot(client, userAgent, spigotApi, spigotId);
                if (latest != null && isNewer(latest, current)) {
                    callback.onResult("Spigot", latest, "https://www.spigotmc.org/resources/" + spigotId + "/");
                    return;
                }
            }

            callback.onResult(null, null, null);
        });
    }

    /**
     * Checks the sources set in the config.
     *
     * @return a future completed with the newer version, or with null when there is none or no
     *         source is set
     */
    public CompletableFuture<UpdateInfo> getLatestUpdateAsync() {
        CompletableFuture<UpdateInfo> future = new CompletableFuture<>();

        String modrinthId = plugin.getConfig().getString("update-checker.modrinth-id", "");
        String spigotIdStr = plugin.getConfig().getString("update-checker.spigot-resource-id", "");
        int spigotId = 0;
        try {
            if (!spigotIdStr.isBlank()) {
                // For example, " 123 " parses as 123. Text that is not a number leaves Spigot
                // skipped.
                spigotId = Integer.parseInt(spigotIdStr.trim());
            }
        } catch (NumberFormatException ignored) {
            // Already reported by the startup check
        }

        if (modrinthId.isBlank() && spigotId <= 0) {
            // Completed at once, without going off-thread.
            future.complete(null);
            return future;
        }

        checkAsync(modrinthId.isBlank() ? null : modrinthId, spigotId, (source, version, url) ->
                future.complete(source != null ? new UpdateInfo(source, version, url) : null));
        return future;
    }

    /**
     * Handles /timbr: starts an update check for senders with timbr.update.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("timbr.update")) {
            // § starts a legacy colour code.
            sender.sendMessage("§cYou don't have permission to use this command.");
            return true;
        }

        sender.sendMessage("§eChecking for Timbr updates... the result will be shown in the console.");
        plugin.checkForUpdates(true);
        // Returns true in every case, so Bukkit never prints the command's usage message.
        return true;
    }

    /**
     * Whether latest is a newer version than current. Parts split on '.' or '-' are compared in
     * order: numbers by value, text case-insensitively, and a number ranks above text. With an
     * equal prefix the longer version is newer, so 1.2.1 is newer than 1.2.
     */
    static boolean isNewer(String latest, String current) {
        if (latest == null || latest.isBlank()) return false;
        if (current == null || current.isBlank()) return true;

        // For example, v1.10 against 1.9 gives parts [1, 10] and [1, 9]; since 10 > 9, it is
        // newer.
        String[] latestParts = stripV(latest).split("[.-]");
        String[] currentParts = stripV(current).split("[.-]");

        int common = Math.min(latestParts.length, currentParts.length);
        for (int i = 0; i < common; i++) {
            int cmp = comparePart(latestParts[i], currentParts[i]);
            if (cmp != 0) return cmp > 0;
        }
        // Equal parts of equal count give false, so the running version is never newer than
        // itself.
        return latestParts.length > currentParts.length;
    }

    private static int comparePart(String a, String b) {
        // Only the leading digits of a part count, so 2 and 2b compare equal here and the next
        // part decides.
        String digitsA = leadingDigits(a);
        String digitsB = leadingDigits(b);

        if (!digitsA.isEmpty() && !digitsB.isEmpty()) {
            // BigInteger is used so that a long run of digits cannot overflow.
            return new BigInteger(digitsA).compareTo(new BigInteger(digitsB));
        }
        // A number beats text, so an error page never looks newer than a real version
        if (!digitsA.isEmpty()) return 1;
        if (!digitsB.isEmpty()) return -1;
        // Reached only when neither part starts with a digit.
        return a.compareToIgnoreCase(b);
    }

    private static String leadingDigits(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return part.substring(0, end);
    }

    private static String stripV(String version) {
        String trimmed = version.trim();
        // Only a single leading v or V is dropped.
        if (trimmed.startsWith("v") || trimmed.startsWith("V")) {
            return trimmed.substring(1);
        }
        return trimmed;
    }

    /**
     * The newest version number on Modrinth, or null if the lookup failed.
     */
    private String fetchModrinth(HttpClient client, String userAgent, String api, String projectId) {
        try {
            String body = get(client, userAgent, api + "/v2/project/" + projectId + "/version", "Modrinth");
            if (body == null) return null;

            // Versions are listed newest first
            JsonArray versions = JsonParser.parseString(body).getAsJsonArray();
            // An empty list counts as no answer, and Spigot may still be asked.
            if (versions.size() == 0) return null;

            // A body that is not the expected array of objects throws here, and the catch below
            // logs it.
            JsonObject newest = versions.get(0).getAsJsonObject();
            JsonElement number = newest.get("version_number");
            return number != null && !number.isJsonNull() ? number.getAsString().trim() : null;
        } catch (Exception e) {
            plugin.getLogger().warning("Update check on Modrinth failed: " + e);
            return null;
        }
    }

    /**
     * The latest version on Spigot, or null if the lookup failed.
     */
    private String fetchSpigot(HttpClient client, String userAgent, String api, int resourceId) {
        try {
            String body = get(client, userAgent, api + "/legacy/update.php?resource=" + resourceId, "Spigot");
            // A blank body counts as no answer.
            if (body == null || body.isBlank()) return null;
            return body.trim();
        } catch (Exception e) {
            plugin.getLogger().warning("Update check on Spigot failed: " + e);
            return null;
        }
    }

    /**
     * Sends a GET request; returns the body, or null after logging a non-200 status.
     */
    private String get(HttpClient client, String userAgent, String url, String source) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(TIMEOUT)
                .header("User-Agent", userAgent)
                .GET()
                .build();
        // Blocks until the response arrives or the timeout passes, which is why checkAsync runs
        // this through runAsync.
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Only 200 is accepted; any other status, including other 2xx codes, gives null.
        if (response.statusCode() != 200) {
            plugin.getLogger().warning("Update check on " + source + " failed: HTTP " + response.statusCode());
            return null;
        }
        return response.body();
    }

    /**
     * An API base URL from the config, without a trailing slash.
     */
    private String apiBase(String key, String def) {
        String base = plugin.getConfig().getString(key, def);
        // A blank value falls back to the default rather than producing an empty base.
        if (base == null || base.isBlank()) base = def;
        base = base.trim();
        // Every trailing slash is removed, so the paths appended later start with exactly one.
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }
}
