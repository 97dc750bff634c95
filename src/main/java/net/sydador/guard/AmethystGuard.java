/*
 * Guards server operator status. Op and deop commands from players and the console are intercepted
 * and applied only when followed by the configured password, and a per-tick task reverts any
 * operator change the plugin did not make itself. Command events go through parse, then through
 * checks for protected reload or unload commands, op or deop nested in execute, and plain op or
 * deop, which end in changeOperator. knownOperators is the shared record of accepted operators:
 * changeOperator and the challenge timeout update it, and enforceOperatorList compares the
 * server's list against it every tick. A player's failed op attempt starts a timed password
 * challenge shown as a title, and outcomes can be posted as JSON webhooks under rate limits.
 */
package net.sydador.guard;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance serves as plugin main class, event listener and command executor with tab
 * completion, so all the state below lives in one place.
 */
public final class AmethystGuard extends JavaPlugin implements Listener, TabExecutor {
    private static final String DEFAULT_PASSWORD = "change-this-password";
    /**
     * Accepted target names are 1 to 16 letters, digits or underscores; changeOperator rejects
     * anything else before looking up a player.
     */
    private static final Pattern PLAYER_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    private static final Pattern NESTED_OPERATOR_COMMAND = Pattern.compile(
            "(?i)(?:^|\\s)run\\s+(?:[a-z0-9_.-]+:)?(?:op|deop)(?=\\s|$)");
    /**
     * Same shape limited to deop; used only to label a blocked nested command as DEOP rather than
     * OP.
     */
    private static final Pattern NESTED_DEOP_COMMAND = Pattern.compile(
            "(?i)(?:^|\\s)run\\s+(?:[a-z0-9_.-]+:)?deop(?=\\s|$)");

    /**
     * Operators this plugin has accepted; enforceOperatorList treats it as the desired list and
     * rewrites it each tick.
     */
    private final Set<UUID> knownOperators = new HashSet<>();
    /**
     * Marks a removal as allowed so enforceOperatorList does not re-op that player; each mark is
     * consumed or pruned on a later tick.
     */
    private final Set<UUID> authorizedDeops = new HashSet<>();
    /**
     * Pending password challenges keyed by the challenged player's UUID, ticked once a second by
     * checkPasswordChallenges.
     */
    private final Map<UUID, PasswordChallenge> passwordChallenges = new HashMap<>();
    /**
     * Last webhook send time per "ACTION:sender" key, cleared whenever a new one-second window
     * starts.
     */
    private final Map<String, Long> webhookLastSent = new HashMap<>();
    /**
     * Shared client for all webhook posts; each request also carries its own 10 second timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    private Lang lang;

    /**
     * Set once the first snapshot is taken and never reset.
     */
    private boolean operatorSnapshotInitialized;

    /**
     * Blank until loadSettings reads config; passwordIsConfigured rejects both a blank value and
     * the placeholder constant.
     */
    private String password = "";
    private boolean protectPluginUnload;
    private boolean protectServerReload;
    private boolean soundsEnabled;
    private boolean notifyUnauthorizedChanges;
    private boolean logAttempts;
    private boolean titleEnabled;
    private int challengeTimeoutSeconds;
    private int titleFadeInTicks;
    private int titleStayTicks;
    private int titleFadeOutTicks;
    private boolean webhookEnabled;
    private boolean webhookOpAttempts;
    private boolean webhookDeopAttempts;
    private String webhookUrl = "";
    private String webhookUsername = "";
    private String webhookAvatarUrl = "";
    private String webhookContent = "";
    private String webhookTitle = "";
    private String webhookDescription = "";
    private String webhookFooter = "";
    private int webhookColor;
    private long webhookMinimumIntervalMillis;
    private int webhookMaxRequestsPerSecond;
    /**
     * Start time and request count of the current one-second window that caps webhook posts
     * overall.
     */
    private long webhookWindowStartedAt;
    private int webhookWindowRequests;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Merging defaults and then saving writes newly added keys back to config.yml without
        // overwriting values already set.
        getConfig().options().copyDefaults(true);
        loadSettings();
        saveConfig();
        // Language files are copied only when absent (replace is false), so edited files survive
        // restarts.
        saveResource("lang/en.yml", false);
        saveResource("lang/hu.yml", false);
        saveResource("lang/es.yml", false);
        // Lang must be loaded before events and commands are registered, because every send call
        // reads from it.
        lang = new Lang(this);
        lang.load();

        Bukkit.getPluginManager().registerEvents(this, this);

        // getCommand returns null when the command is not declared in the plugin description, so
        // wiring is skipped in that case.
        PluginCommand command = getCommand("amethystguard");
        if (command != null) {
            command.setExecutor(this);
            command.setTabCompleter(this);
        }

        if (!passwordIsConfigured()) {
            getLogger().warning("Set a password in config.yml before granting operator status.");
        }

        // The snapshot must exist before the enforcement timer starts. With an empty
        // knownOperators, the first tick would treat every existing operator as new and deop them.
        captureOperatorSnapshot();
        // Enforcement runs every tick from the first tick on; challenges are checked every 20
        // ticks, about once per second.
        Bukkit.getScheduler().runTaskTimer(this, this::enforceOperatorList, 1L, 1L);
        Bukkit.getScheduler().runTaskTimer(this, this::checkPasswordChallenges, 20L, 20L);
        getLogger().info("ExampleStudio | AmethystGuard v" + getDescription().getVersion() + " enabled.");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Commands other than its own are left to other executors by returning false.
        if (!command.getName().equalsIgnoreCase("amethystguard")) {
            return false;
        }

        if (!sender.hasPermission("amethystguard.admin")) {
            send(sender, "no-permission");
            playSound(sender, "failure");
            return true;
        }

        // Repeats the startup config sequence so new defaults are written and settings and
        // messages refresh. The operator snapshot and pending challenges are left as they are.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            reloadConfig();
            getConfig().options().copyDefaults(true);
            loadSettings();
            saveConfig();
            lang.load();
            send(sender, "reload-success");
            playSound(sender, "success");
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("status")) {
            // Fills the status placeholders with ON or OFF from the current settings; the deop
            // entry is always ON.
            send(sender, "status",
                    "%op%", protectServerReload ? "ON" : "OFF",
                    "%deop%", "ON",
                    "%unload%", protectPluginUnload ? "ON" : "OFF",
                    "%sounds%", soundsEnabled ? "ON" : "OFF",
                    "%password%", passwordIsConfigured() ? "ON" : "OFF");
            return true;
        }

        if (args.length == 1 && (args[0].equalsIgnoreCase("help") || args[0].equalsIgnoreCase("?"))) {
            for (String line : lang.list("messages.help")) {
                sender.sendMessage(line);
            }
            return true;
        }

        // Any other argument count or word gets the usage message. Returning true keeps Bukkit
        // from also printing the plugin.yml usage.
        send(sender, "reload-usage");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("amethystguard") && args.length == 1) {
            // Lowercases the typed prefix and filters the three subcommands, so "re" gives
            // [reload]; later argument positions get no suggestions.
            String partial = args[0].toLowerCase(Locale.ROOT);
            return List.of("reload", "status", "help").stream()
                    .filter(value -> value.startsWith(partial))
                    .toList();
        }
        return List.of();
    }

    /**
     * HIGHEST priority with ignoreCancelled lets cancellations by other plugins stand and runs
     * these checks late. The checks run in a fixed order (protected commands, nested op or deop,
     * plain op or deop), and each stops at the first match.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        ParsedCommand command = parse(event.getMessage());
        if (command == null) {
            return;
        }

        if (isProtectedCommand(command)) {
            event.setCancelled(true);
            send(event.getPlayer(), "unload-blocked");
            playSound(event.getPlayer(), "failure");
            return;
        }

        if (isNestedOperatorCommand(command)) {
            event.setCancelled(true);
            send(event.getPlayer(), "nested-blocked");
            sendWebhook(nestedAction(command), event.getPlayer().getName(), "nested", "nested-blocked");
            playSound(event.getPlayer(), "failure");
            return;
        }

        // Commands other than op and deop pass through untouched.
        if (!isOpCommand(command) && !isDeopCommand(command)) {
            return;
        }

        boolean grant = isOpCommand(command);
        // Players who are neither operators nor holders of the vanilla op permission are refused
        // before any password handling, and the attempt is still reported.
        if (!canUseOp(event.getPlayer())) {
            event.setCancelled(true);
            send(event.getPlayer(), "no-permission");
            sendWebhook(grant ? "OP" : "DEOP", event.getPlayer().getName(), commandTarget(command), "no-permission");
            playSound(event.getPlayer(), "failure");
            return;
        }

        // Cancelling on the permitted path too stops the server's own op or deop from running;
        // changeOperator applies the change itself after the password check.
        event.setCancelled(true);
        changeOperator(event.getPlayer(), command, grant);
    }

    /**
     * Console and other non-player senders go through the same checks but skip the permission
     * gate. Because they are not players, no sound plays and no challenge starts.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onServerCommand(ServerCommandEvent event) {
        ParsedCommand command = parse(event.getCommand());
        if (command == null) {
            return;
        }

        if (isProtectedCommand(command)) {
            event.setCancelled(true);
            send(event.getSender(), "unload-blocked");
            return;
        }

        if (isNestedOperatorCommand(command)) {
            event.setCancelled(true);
            send(event.getSender(), "nested-blocked");
            sendWebhook(nestedAction(command), event.getSender().getName(), "nested", "nested-blocked");
            return;
        }

        if (isOpCommand(command)) {
            event.setCancelled(true);
            changeOperator(event.getSender(), command, true);
        } else if (isDeopCommand(command)) {
            event.setCancelled(true);
            changeOperator(event.getSender(), command, false);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginDisable(PluginDisableEvent event) {
        // Does nothing during shutdown, so the plugin can still stop with the server. Otherwise it
        // re-enables itself on the next tick, as the event fires while it is still enabled. The
        // operator snapshot is kept because captureOperatorSnapshot skips when already initialized.
        if (event.getPlugin() != this || !protectPluginUnload || Bukkit.getServer().isStopping()) {
            return;
        }

        Bukkit.getScheduler().runTask(this, () -> Bukkit.getPluginManager().enablePlugin(this));
    }

    /**
     * Reads every setting with a fallback and clamps numbers into usable ranges: the timeout,
     * title stay time and request cap are at least 1, and the fades and interval are at least 0.
     * The color is clamped to 0..0xFFFFFF, so a configured -5 becomes 0 and 0x1000000 becomes
     * 0xFFFFFF.
     */
    private void loadSettings() {
        password = getConfig().getString("password", "");
        protectPluginUnload = getConfig().getBoolean("settings.protect-plugin-unload", true);
        protectServerReload = getConfig().getBoolean("settings.protect-server-reload", true);
        soundsEnabled = getConfig().getBoolean("settings.sounds", true);
        notifyUnauthorizedChanges = getConfig().getBoolean("settings.notify-unauthorized-changes", true);
        logAttempts = getConfig().getBoolean("settings.log-attempts", true);
        titleEnabled = getConfig().getBoolean("title.enabled", true);
        challengeTimeoutSeconds = Math.max(1, getConfig().getInt("title.timeout-seconds", 60));
        titleFadeInTicks = Math.max(0, getConfig().getInt("title.fade-in-ticks", 5));
        titleStayTicks = Math.max(1, getConfig().getInt("title.stay-ticks", 25));
        titleFadeOutTicks = Math.max(0, getConfig().getInt("title.fade-out-ticks", 5));
        webhookEnabled = getConfig().getBoolean("webhook.enabled", false);
        webhookOpAttempts = getConfig().getBoolean("webhook.events.op-attempts", true);
        webhookDeopAttempts = getConfig().getBoolean("webhook.events.deop-attempts", true);
        webhookUrl = getConfig().getString("webhook.url", "");
        webhookUsername = getConfig().getString("webhook.username", "AmethystGuard");
        webhookAvatarUrl = getConfig().getString("webhook.avatar-url", "");
        webhookContent = getConfig().getString("webhook.content", "");
        webhookTitle = getConfig().getString("webhook.embed-title", "Operator activity");
        webhookDescription = getConfig().getString("webhook.embed-description",
                "%sender% attempted %action% for %target%. Result: %result%.");
        webhookFooter = getConfig().getString("webhook.footer", "ExampleStudio");
        webhookColor = Math.max(0, Math.min(0xFFFFFF, getConfig().getInt("webhook.embed-color", 0xB30000)));
        webhookMinimumIntervalMillis = Math.max(0L, getConfig().getLong("webhook.min-interval-millis", 250L));
        webhookMaxRequestsPerSecond = Math.max(1, getConfig().getInt("webhook.max-requests-per-second", 20));
    }

    /**
     * Expects the target name followed by the password, which is everything after the first
     * whitespace, so "player1 my pass" checks "my pass". Each failure sends a message, reports to
     * the webhook and plays the failure sound, and for a player granting op it also starts or
     * shows the challenge. Only a matching password and a valid name reach setOp.
     */
    private void changeOperator(CommandSender sender, ParsedCommand command, boolean grant) {
        String remainder = command.arguments().trim();
        String action = grant ? "OP" : "DEOP";

        String targetName = firstArgument(remainder);
        // The webhook needs a non-empty target label, so a missing name is reported as unknown.
        String webhookTarget = targetName.isEmpty() ? "unknown" : targetName;

        int separator = firstWhitespace(remainder);
        // No whitespace means only a name, or nothing, was given (e.g. "op player1"), which is
        // treated as a missing password.
        if (separator < 0) {
            send(sender, grant ? "op-usage" : "deop-usage");
            if (grant && sender instanceof Player player) {
                startPasswordChallenge(player, webhookTarget);
                send(player, "password-required", "%time%", formatDuration(challengeTimeoutSeconds));
            }
            sendWebhook(action, sender.getName(), webhookTarget, "password-required");
            playSound(sender, "failure");
            return;
        }

        // Taking the rest of the line and trimming keeps passwords that contain spaces intact.
        String suppliedPassword = remainder.substring(separator).trim();

        if (suppliedPassword.isEmpty()) {
            send(sender, grant ? "op-usage" : "deop-usage");
            if (grant && sender instanceof Player player) {
                startPasswordChallenge(player, webhookTarget);
                send(player, "password-required", "%time%", formatDuration(challengeTimeoutSeconds));
            }
            sendWebhook(action, sender.getName(), webhookTarget, "password-required");
            playSound(sender, "failure");
            return;
        }

        // An unset or placeholder password refuses every change, even when the supplied text
        // equals the placeholder.
        if (!passwordIsConfigured()) {
            send(sender, "password-unconfigured");
            if (grant && sender instanceof Player player) {
                startPasswordChallenge(player, webhookTarget);
                send(player, "password-required", "%time%", formatDuration(challengeTimeoutSeconds));
            }
            sendWebhook(action, sender.getName(), webhookTarget, "password-unconfigured");
            playSound(sender, "failure");
            return;
        }

        // Wrong passwords are logged only when log-attempts is on, and the log line does not
        // include the supplied text.
        if (!sameSecret(password, suppliedPassword)) {
            send(sender, "invalid-password");
            if (grant && sender instanceof Player player) {
                startPasswordChallenge(player, webhookTarget);
                send(player, "password-required", "%time%", formatDuration(challengeTimeoutSeconds));
            }
            sendWebhook(action, sender.getName(), webhookTarget, "invalid-password");
            playSound(sender, "failure");
            if (logAttempts) {
                getLogger().warning(sender.getName() + " entered an invalid operator password.");
            }
            return;
        }

        // Name validation comes after the password check, so a bad name combined with a wrong
        // password reports invalid-password.
        if (!PLAYER_NAME.matcher(targetName).matches()) {
            send(sender, "invalid-player");
            sendWebhook(action, sender.getName(), webhookTarget, "invalid-player");
            playSound(sender, "failure");
            return;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        UUID targetId = target.getUniqueId();

        if (grant) {
            // Adding to knownOperators in the same step keeps the next enforcement tick from
            // treating this grant as unauthorized, and clearing any deop mark stops a stale mark
            // from excusing a later removal. Only a grant ends the sender's challenge.
            target.setOp(true);
            knownOperators.add(targetId);
            authorizedDeops.remove(targetId);
            completePasswordChallenge(sender);
            send(sender, "op-success", "%player%", targetName);
            sendWebhook(action, sender.getName(), targetName, "success");
        } else {
            // Only a player currently tracked as operator gets the deop mark. Removing them from
            // knownOperators at once means enforcement will not restore them.
            if (knownOperators.contains(targetId)) {
                authorizedDeops.add(targetId);
            }
            target.setOp(false);
            knownOperators.remove(targetId);
            send(sender, "deop-success", "%player%", targetName);
            sendWebhook(action, sender.getName(), targetName, "success");
        }

        playSound(sender, "success");
        getLogger().info(sender.getName() + (grant ? " granted operator status to " : " removed operator status from ") + targetName + ".");
    }

    /**
     * Reconciles the server's operator list with knownOperators: operators that vanished are
     * re-opped unless a deop mark excuses it, and operators that appeared without changeOperator
     * are deopped. For example, with known {A,B}, current {B,C} and no marks, A is re-opped and C
     * deopped, leaving known {A,B}.
     */
    private void enforceOperatorList() {
        Set<UUID> currentOperators = new HashSet<>();
        for (OfflinePlayer operator : Bukkit.getOperators()) {
            currentOperators.add(operator.getUniqueId());
        }
        // Marks for players who are still operators are dropped first, so a mark only excuses a
        // removal that has actually happened.
        authorizedDeops.removeAll(currentOperators);

        Set<UUID> missingOperators = new HashSet<>(knownOperators);
        missingOperators.removeAll(currentOperators);
        for (UUID uuid : missingOperators) {
            // remove both checks and consumes the mark, so an allowed removal is excused exactly
            // once.
            if (authorizedDeops.remove(uuid)) {
                continue;
            }
            OfflinePlayer operator = Bukkit.getOfflinePlayer(uuid);
            operator.setOp(true);
            // Restored players join the working set so they stay in the snapshot written below.
            currentOperators.add(uuid);
            notifyBlockedChange(operator, false);
        }

        Set<UUID> newOperators = new HashSet<>(currentOperators);
        newOperators.removeAll(knownOperators);
        for (UUID uuid : newOperators) {
            OfflinePlayer operator = Bukkit.getOfflinePlayer(uuid);
            operator.setOp(false);
            // Removed newcomers leave the working set so they are not adopted as known operators.
            currentOperators.remove(uuid);
            notifyBlockedChange(operator, true);
        }

        // The working set becomes the new snapshot, and marks for anyone outside it are discarded.
        knownOperators.clear();
        knownOperators.addAll(currentOperators);
        authorizedDeops.retainAll(knownOperators);
    }

    /**
     * Tells the affected player only when they are online and the option is on, but always reports
     * to the webhook and log. A grant value of true means a new operator was removed (blocked);
     * false means a removed one was restored.
     */
    private void notifyBlockedChange(OfflinePlayer operator, boolean grant) {
        if (notifyUnauthorizedChanges) {
            Player onlinePlayer = Bukkit.getPlayer(operator.getUniqueId());
            if (onlinePlayer != null) {
                send(onlinePlayer, "unauthorized-change", "%player%", safeName(operator));
                playSound(onlinePlayer, "failure");
            }
        }
        sendWebhook(grant ? "OP" : "DEOP", "SYSTEM", safeName(operator), grant ? "blocked" : "restored");
        getLogger().warning("Blocked an unauthorized operator change for " + safeName(operator) + ".");
    }

    /**
     * putIfAbsent keeps the first deadline and target, so repeated failed attempts do not extend
     * the timeout. The title shows seconds left rounded up: 1500 ms left shows 2, and it never
     * shows less than 1.
     */
    private void startPasswordChallenge(Player player, String targetName) {
        passwordChallenges.putIfAbsent(player.getUniqueId(), new PasswordChallenge(
                player.getName(),
                targetName,
                System.currentTimeMillis() + challengeTimeoutSeconds * 1000L));
        PasswordChallenge challenge = passwordChallenges.get(player.getUniqueId());
        showPasswordTitle(player, Math.max(1L, (challenge.expiresAt() - System.currentTimeMillis() + 999L) / 1000L), challenge.targetName());
    }

    /**
     * Runs once a second over all pending challenges, refreshing the title for online players and
     * ending expired ones.
     */
    private void checkPasswordChallenges() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, PasswordChallenge>> iterator = passwordChallenges.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PasswordChallenge> entry = iterator.next();
            UUID uuid = entry.getKey();
            PasswordChallenge challenge = entry.getValue();
            long remaining = challenge.expiresAt() - now;
            Player player = Bukkit.getPlayer(uuid);

            // On expiry the challenged player, who is the sender and not the target, loses
            // operator status if they have it. The deop mark and the removal from knownOperators
            // stop enforcement from restoring them. This also happens while the player is offline;
            // messages go out only when they are online.
            if (remaining <= 0L) {
                OfflinePlayer operator = Bukkit.getOfflinePlayer(uuid);
                boolean wasOperator = operator.isOp();
                if (wasOperator) {
                    authorizedDeops.add(uuid);
                    operator.setOp(false);
                    knownOperators.remove(uuid);
                }
                if (player != null) {
                    player.resetTitle();
                    send(player, "challenge-timeout");
                    playSound(player, "failure");
                }
                sendWebhook("OP", challenge.senderName(), challenge.targetName(), wasOperator ? "timeout-deop" : "timeout");
                // Removal must go through the iterator while iterating; removing from the map
                // directly would break the iteration.
                iterator.remove();
                continue;
            }

            if (player != null) {
                showPasswordTitle(player, Math.max(1L, (remaining + 999L) / 1000L), challenge.targetName());
            }
        }
    }

    /**
     * Only a player sender can hold a challenge, and the title is reset only if one was actually
     * pending.
     */
    private void completePasswordChallenge(CommandSender sender) {
        if (sender instanceof Player player) {
            if (passwordChallenges.remove(player.getUniqueId()) != null) {
                player.resetTitle();
            }
        }
    }

    /**
     * Skipped when titles are disabled; the challenge timer and expiry still apply.
     */
    private void showPasswordTitle(Player player, long secondsRemaining, String targetName) {
        if (!titleEnabled) {
            return;
        }
        String title = lang.text("title.main");
        String subtitle = lang.text("title.subtitle",
                "%time%", formatDuration(secondsRemaining),
                "%player%", targetName);
        player.sendTitle(title, subtitle, titleFadeInTicks, titleStayTicks, titleFadeOutTicks);
    }

    /**
     * Same as firstArgument but yields unknown when empty, for webhook labels.
     */
    private String commandTarget(ParsedCommand command) {
        String target = firstArgument(command.arguments());
        return target.isEmpty() ? "unknown" : target;
    }

    /**
     * Splits whole seconds into minutes and seconds: 125 gives "2m 5s", 45 gives "45s", and 60
     * gives "1m 0s".
     */
    private String formatDuration(long seconds) {
        long minutes = seconds / 60L;
        long remainingSeconds = seconds % 60L;
        return minutes > 0L ? minutes + "m " + remainingSeconds + "s" : seconds + "s";
    }

    private void captureOperatorSnapshot() {
        if (operatorSnapshotInitialized) {
            return;
        }
        for (OfflinePlayer operator : Bukkit.getOperators()) {
            knownOperators.add(operator.getUniqueId());
        }
        operatorSnapshotInitialized = true;
    }

    /**
     * Reload is protected only when protect-server-reload is on, and unload commands only when
     * protect-plugin-unload is on.
     */
    private boolean isProtectedCommand(ParsedCommand command) {
        if (protectServerReload && isReloadCommand(command)) {
            return true;
        }
        return protectPluginUnload && isPluginUnloadCommand(command);
    }

    /**
     * Only the execute label is inspected, after namespace stripping, so "minecraft:execute ...
     * run op x" is caught too.
     */
    private boolean isNestedOperatorCommand(ParsedCommand command) {
        return baseLabel(command.label()).equals("execute")
                && NESTED_OPERATOR_COMMAND.matcher(command.arguments()).find();
    }

    /**
     * Labels a blocked execute command DEOP when a nested deop is present, otherwise OP.
     */
    private String nestedAction(ParsedCommand command) {
        return NESTED_DEOP_COMMAND.matcher(command.arguments()).find() ? "DEOP" : "OP";
    }

    /**
     * Matches a bare reload label or a first argument of reload under the paper label. For
     * example, "bukkit:reload confirm" reduces to reload and is blocked.
     */
    private boolean isReloadCommand(ParsedCommand command) {
        String label = baseLabel(command.label());
        return label.equals("reload")
                || label.equals("paper") && firstArgument(command.arguments()).equalsIgnoreCase("reload");
    }

    /**
     * Recognizes the three listed plugin-manager labels with an unload, disable or reload
     * subcommand. A subcommand with no target counts as protected, as does a target of all, this
     * plugin's name or either listed short name; any other plugin name passes.
     */
    private boolean isPluginUnloadCommand(ParsedCommand command) {
        String label = baseLabel(command.label());
        if (!label.equals("plugman") && !label.equals("plugmanx") && !label.equals("pm")) {
            return false;
        }

        String arguments = command.arguments().trim();
        int separator = firstWhitespace(arguments);
        String action = (separator < 0 ? arguments : arguments.substring(0, separator)).toLowerCase(Locale.ROOT);
        if (!action.equals("unload")
                && !action.equals("disable")
                && !action.equals("reload")
                && !action.equals("unloadplugin")
                && !action.equals("disableplugin")
                && !action.equals("reloadplugin")) {
            return false;
        }
        if (separator < 0) {
            return true;
        }

        String target = arguments.substring(separator).trim();
        int targetSeparator = firstWhitespace(target);
        if (targetSeparator >= 0) {
            target = target.substring(0, targetSeparator);
        }
        return target.equalsIgnoreCase("all")
                || target.equalsIgnoreCase(getName())
                || target.equalsIgnoreCase("ag")
                || target.equalsIgnoreCase("aog");
    }

    /**
     * Being an operator or holding the vanilla op permission node is enough to attempt the
     * command.
     */
    private boolean canUseOp(Player player) {
        return player.isOp() || player.hasPermission("minecraft.command.op");
    }

    private boolean isOpCommand(ParsedCommand command) {
        return baseLabel(command.label()).equals("op");
    }

    private boolean isDeopCommand(ParsedCommand command) {
        return baseLabel(command.label()).equals("deop");
    }

    /**
     * Returns null for null or blank input. One leading slash is removed and the text is split at
     * the first whitespace, so "/minecraft:op player1 pw" gives label "minecraft:op" and arguments
     * "player1 pw".
     */
    private ParsedCommand parse(String raw) {
        if (raw == null) {
            return null;
        }

        String command = raw.trim();
        if (command.startsWith("/")) {
            command = command.substring(1).trim();
        }
        if (command.isEmpty()) {
            return null;
        }

        int separator = firstWhitespace(command);
        if (separator < 0) {
            return new ParsedCommand(command, "");
        }
        // Arguments start one character after the separator, so extra spaces may remain at the
        // front; the readers trim before use.
        return new ParsedCommand(command.substring(0, separator), command.substring(separator + 1));
    }

    /**
     * Lowercases the label and drops everything up to the last colon, so "Minecraft:OP" becomes
     * "op".
     */
    private String baseLabel(String label) {
        String normalized = label.toLowerCase(Locale.ROOT);
        int separator = normalized.lastIndexOf(':');
        return separator >= 0 ? normalized.substring(separator + 1) : normalized;
    }

    /**
     * Trims, then keeps the text before the first whitespace; empty input gives an empty string.
     */
    private String firstArgument(String arguments) {
        String value = arguments.trim();
        int separator = firstWhitespace(value);
        return separator < 0 ? value : value.substring(0, separator);
    }

    /**
     * Returns the index of the first character that Character.isWhitespace accepts, or -1 when
     * there is none.
     */
    private int firstWhitespace(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (Character.isWhitespace(value.charAt(index))) {
                return index;
            }
        }
        return -1;
    }

    private boolean passwordIsConfigured() {
        return !password.isBlank() && !DEFAULT_PASSWORD.equals(password);
    }

    /**
     * Compares the UTF-8 bytes with MessageDigest.isEqual; inputs of different lengths are never
     * equal.
     */
    private boolean sameSecret(String expected, String supplied) {
        return MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8),
                supplied.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Message keys live under "messages." in the language file, and every message gets the
     * language prefix.
     */
    private void send(CommandSender sender, String key, String... replacements) {
        sender.sendMessage(lang.prefix() + lang.text("messages." + key, replacements));
    }

    /**
     * Looks up sounds.<key>.name, lowercased, as a key in the minecraft namespace. Non-player
     * senders, disabled sounds and blank names are skipped without a warning.
     */
    private void playSound(CommandSender sender, String key) {
        if (!soundsEnabled || !(sender instanceof Player player)) {
            return;
        }
        String soundName = getConfig().getString("sounds." + key + ".name", "");
        if (soundName == null || soundName.isBlank()) {
            return;
        }
        try {
            Sound sound = Registry.SOUNDS.get(NamespacedKey.minecraft(soundName.toLowerCase(Locale.ROOT)));
            // A missing registry entry is thrown into the same catch as an invalid key, so both
            // cases log one warning and play nothing.
            if (sound == null) {
                throw new IllegalArgumentException();
            }
            float volume = (float) getConfig().getDouble("sounds." + key + ".volume", 1.0);
            float pitch = (float) getConfig().getDouble("sounds." + key + ".pitch", 1.0);
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException ignored) {
            getLogger().warning("Unknown sound in config.yml: " + soundName);
        }
    }

    /**
     * Builds the JSON body on the calling thread and posts it asynchronously. A post is dropped
     * when the webhook is disabled, the URL is blank, unparsable or not https, the action's event
     * type is off, or a rate limit is hit; dropped posts are not queued.
     */
    private void sendWebhook(String action, String senderName, String targetName, String result) {
        if (!webhookEnabled || webhookUrl.isBlank()) {
            return;
        }
        if (action.equals("OP") && !webhookOpAttempts || action.equals("DEOP") && !webhookDeopAttempts) {
            return;
        }
        URI uri;
        try {
            uri = URI.create(webhookUrl);
            if (!"https".equalsIgnoreCase(uri.getScheme())) {
                return;
            }
        } catch (IllegalArgumentException ignored) {
            return;
        }

        long now = System.currentTimeMillis();
        // A new one-second window resets both the global count and the per-key times, so the
        // minimum interval only compares sends within the same window. With the default 250 ms,
        // two OP reports from one sender 100 ms apart in one window send only the first.
        if (now - webhookWindowStartedAt >= 1000L) {
            webhookWindowStartedAt = now;
            webhookWindowRequests = 0;
            webhookLastSent.clear();
        }
        String rateKey = action + ":" + senderName;
        Long lastSent = webhookLastSent.get(rateKey);
        if (lastSent != null && now - lastSent < webhookMinimumIntervalMillis) {
            return;
        }
        // With a cap of 20, the 21st post in a window is dropped.
        if (webhookWindowRequests >= webhookMaxRequestsPerSecond) {
            return;
        }
        // Counters are updated before the asynchronous send, so failed requests still count toward
        // the limits.
        webhookLastSent.put(rateKey, now);
        webhookWindowRequests++;

        String description = replace(webhookDescription,
                "%sender%", senderName,
                "%action%", action,
                "%target%", targetName,
                "%result%", result);

        // Optional fields are added, each with a trailing comma, only when non-blank, and the
        // embeds array always follows, so the object never ends in a comma.
        StringBuilder payload = new StringBuilder("{");
        if (!webhookContent.isBlank()) {
            payload.append("\"content\":\"").append(json(webhookContent)).append("\",");
        }
        if (!webhookUsername.isBlank()) {
            payload.append("\"username\":\"").append(json(webhookUsername)).append("\",");
        }
        if (!webhookAvatarUrl.isBlank()) {
            payload.append("\"avatar_url\":\"").append(json(webhookAvatarUrl)).append("\",");
        }
        payload.append("\"embeds\":[{")
                .append("\"title\":\"").append(json(webhookTitle)).append("\",")
                .append("\"description\":\"").append(json(description)).append("\",")
                .append("\"color\":").append(webhookColor);
        if (!webhookFooter.isBlank()) {
            payload.append(",\"footer\":{\"text\":\"").append(json(webhookFooter)).append("\"}");
        }
        payload.append("}]}");

        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8))
                .build();

        // The request runs on a scheduler async thread; failures are logged only by status code or
        // exception type.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    getLogger().warning("Discord webhook returned HTTP " + response.statusCode() + ".");
                }
            } catch (Exception exception) {
                getLogger().warning("Discord webhook request failed: " + exception.getClass().getSimpleName() + ".");
            }
        });
    }

    /**
     * Escapes quote, backslash, newline, carriage return and tab for use inside a JSON string;
     * every other character is copied as is.
     */
    private String json(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (char character : value.toCharArray()) {
            switch (character) {
                case '"' -> escaped.append("\\\"");
                case '\\' -> escaped.append("\\\\");
                case '\n' -> escaped.append("\\n");
                case '\r' -> escaped.append("\\r");
                case '\t' -> escaped.append("\\t");
                default -> escaped.append(character);
            }
        }
        return escaped.toString();
    }

    /**
     * Falls back to the UUID text when the server knows no name for the player.
     */
    private String safeName(OfflinePlayer player) {
        return player.getName() == null ? player.getUniqueId().toString() : player.getName();
    }

    /**
     * Applies token and value pairs in order; a trailing unpaired token is ignored, and null input
     * gives an empty string. For example, ("%a% to %b%", "%a%", "x", "%b%", "y") gives "x to y".
     */
    String replace(String value, String... replacements) {
        String result = value == null ? "" : value;
        for (int index = 0; index + 1 < replacements.length; index += 2) {
            result = result.replace(replacements[index], replacements[index + 1]);
        }
        return result;
    }

    /**
     * label is the first word without the slash; arguments is the rest of the line.
     */
    private record ParsedCommand(String label, String arguments) {}
    /**
     * expiresAt is in epoch milliseconds; senderName is the challenged player and targetName the
     * name they tried to op.
     */
    private record PasswordChallenge(String senderName, String targetName, long expiresAt) {}
}
