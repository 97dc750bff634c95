/*
 * Drives the plugin end to end through the test server's console. Each test builds a ServerHarness
 * in a fresh temporary folder, which writes config.yml, packs the compiled classes into
 * plugins/AmethystGuard.jar and starts the server. Console lines typed through the harness reach
 * the plugin as commands or events, and tick runs its scheduled tasks. Assertions read the printed
 * output, where every line begins with "[NAME] ". Settings change mid-test through set, which
 * edits config.yml, types the plugin's reload command and clears the output, so later counts see
 * only new lines.
 */
package net.sydador.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** Each feature of the plugin, typed at the stand-in server's console. */
class AmethystGuardTest {
    /**
     * Start of the plugin's refusal for reload and unload commands; told and count match on line
     * starts, so this prefix is enough.
     */
    private static final String BLOCKED = "Reloading the server";
    /**
     * Printed when a console line reaches dispatch and no enabled plugin command has that name, so
     * counting it shows how many lines the plugin let through.
     */
    private static final String UNKNOWN = "[CONSOLE] Unknown command";

    /**
     * JUnit gives each test a new empty folder, so config.yml and the language files are written
     * from scratch every time.
     */
    @TempDir
    Path folder;

    /**
     * Every config starts with password pw, so tests use pw as the right password and anything
     * else as a wrong one.
     */
    private ServerHarness started(String config) throws Exception {
        return new ServerHarness(folder, "password: pw\n" + config);
    }

    /** Steve online and an operator through the console. */
    private ServerHarness withOperatorSteve() throws Exception {
        // Steve is made an operator from the console with the right password; the two ticks run
        // scheduled work, and clear drops the start-up and join lines from later counts.
        return started("").type("join Steve", "op Steve pw").tick(2).clear();
    }

    @Test
    void startWritesEveryDefaultAndWarnsWhileThePasswordIsUnset() throws Exception {
        // An empty quoted password counts as unset, which the warning and the refused op below
        // check.
        ServerHarness server = new ServerHarness(folder, "password: ''\n");
        String config = Files.readString(server.dataFolder.resolve("config.yml"));
        for (String key : new String[] {"language: en", "protect-plugin-unload", "fade-out-ticks", "failure:", "max-requests-per-second"}) {
            assertTrue(config.contains(key), key);
        }
        assertTrue(Files.isRegularFile(server.dataFolder.resolve("lang/hu.yml")) && Files.isRegularFile(server.dataFolder.resolve("lang/es.yml")));
        assertTrue(server.said("[AmethystGuard] WARNING: Set a password"));
        assertTrue(server.said("[AmethystGuard] INFO: ExampleStudio | AmethystGuard v1.0.0 enabled."));
        assertTrue(server.type("op Steve pw").told("CONSOLE", "No operator password is set"));
        assertFalse(server.op("Steve"));
        // A second harness in the same folder rewrites config.yml with password pw, so this start
        // must not warn.
        assertFalse(started("").said("[AmethystGuard] WARNING: Set a password"));
    }

    @Test
    void opWithPasswordAndTheOperatorStays() throws Exception {
        // The three ticks run any scheduled tasks before the operator list and the printed sound
        // are read.
        ServerHarness server = withOperatorSteve().type("as Steve /op Alex pw").tick(3);
        assertTrue(server.op("Steve") && server.op("Alex"));
        assertTrue(server.told("Steve", "Alex is now"));
        assertTrue(server.said("[Steve] sound: entity.player.levelup 1.0 1.0"));
        assertTrue(server.said("[AmethystGuard] INFO: Steve granted"));
    }

    @Test
    void opMistakesChangeNothing() throws Exception {
        // Each line fails differently: a wrong password, a player's op with no password, which
        // also starts the timed challenge, a deop whose trailing space the console's trim removes
        // so it has no password, a name containing '!', and Alex, who is not an operator, trying
        // op.
        ServerHarness server = withOperatorSteve().type("join Alex", "op Bob wrong", "as Steve /op Bob", "deop Steve ", "op Bob! pw",
                "as Alex /op Alex pw");
        assertTrue(server.told("CONSOLE", "Invalid"));
        assertTrue(server.said("[AmethystGuard] WARNING: CONSOLE entered"));
        assertTrue(server.told("Steve", "Usage: /op") && server.told("Steve", "Enter the operator password within 1m 0s"));
        assertTrue(server.told("CONSOLE", "Usage: /deop"));
        assertTrue(server.told("CONSOLE", "That is not"));
        assertTrue(server.told("Alex", "You do not have permission"));
        // With log-attempts off the same wrong password must give no warning line; set has already
        // cleared the earlier ones.
        server.set("log-attempts: true", "log-attempts: false");
        assertFalse(server.type("op Bob wrong").said("[AmethystGuard] WARNING"));
        server.tick(2);
        // None of the failed lines may have changed the operator list, and Steve keeps his status.
        assertFalse(server.op("Bob") || server.op("Alex") || server.op("Bob!"));
        assertTrue(server.op("Steve"));
    }

    @Test
    void deopWithPasswordStaysAndUsesUpItsAuthorisation() throws Exception {
        ServerHarness server = withOperatorSteve().type("deop Steve pw").tick(3);
        assertFalse(server.op("Steve"));
        assertTrue(server.told("CONSOLE", "Steve is no longer"));
        // setop edits the operator list directly, bypassing the plugin; the deop's authorisation
        // is already spent, so Steve must be removed again within one tick.
        assertFalse(server.type("setop Steve true").tick(1).op("Steve"));
    }

    @Test
    void challengeShowsACountdownThatASuccessfulOpEnds() throws Exception {
        ServerHarness server = withOperatorSteve().type("as Steve /op Alex wrong");
        assertTrue(server.said("[Steve] title: Operator password | Enter it for Alex within 1m 0s"));
        // Output was cleared by withOperatorSteve, so the first title plus one more shown during
        // the 20 ticks make two.
        assertEquals(2, server.tick(20).count("[Steve] title: "));
        assertTrue(server.type("as Steve /op Alex pw").said("[Steve] title reset"));
        // set replaces every occurrence of the given text in config.yml; with this switch off no
        // title may appear even after 20 ticks.
        server.set("enabled: true", "enabled: false");
        assertFalse(server.type("as Steve /op Alex wrong").tick(20).said("[Steve] title"));
    }

    @Test
    void challengeKeepsItsFirstDeadlineAndDeopsAtIt() throws Exception {
        // A two-second timeout keeps the countdown short enough to wait for in real time.
        ServerHarness server = started("title:\n  timeout-seconds: 2\n").type("join Steve", "op Steve pw", "as Steve /op Alex wrong");
        assertTrue(server.said("[Steve] title: Operator password | Enter it for Alex within 2s"));
        // About a second passes in real time before the second wrong attempt; the title then reads
        // 1s, not 2s, so the first deadline was kept rather than restarted.
        Thread.sleep(1100);
        assertTrue(server.type("as Steve /op Alex wrong").said("[Steve] title: Operator password | Enter it for Alex within 1s"));
        // tickUntil ticks every 50 ms for up to five seconds until Steve is told time is up; two
        // ticks later he must have lost operator status.
        server.tickUntil(() -> server.told("Steve", "Time is up"));
        assertFalse(server.tick(2).op("Steve"));
    }

    @Test
    void tickGuardUndoesOutsideChanges() throws Exception {
        // Alex is added and Steve removed without any password; one tick is enough for the plugin
        // to undo both.
        ServerHarness server = withOperatorSteve().type("join Alex", "setop Alex true", "setop Steve false").tick(1);
        assertFalse(server.op("Alex"));
        assertTrue(server.op("Steve"));
        assertTrue(server.told("Alex", "An unauthorized operator change for Alex") && server.told("Steve", "An unauthorized"));
        assertTrue(server.said("[AmethystGuard] WARNING: Blocked an unauthorized operator change for Alex."));
        // With notifications off, only the messages to players stop; the console warning is still
        // expected.
        server.set("notify-unauthorized-changes: true", "notify-unauthorized-changes: false");
        assertFalse(server.type("setop Alex true").tick(1).op("Alex"));
        assertFalse(server.told("Alex", "An unauthorized"));
        assertTrue(server.said("[AmethystGuard] WARNING: Blocked"));
    }

    @Test
    void reloadCommandsAreBlockedWhileProtected() throws Exception {
        // reload and bukkit:reload at the console and Steve's /paper reload are refused; paper
        // version passes through and, with no such command on the test server, prints the single
        // unknown-command line.
        ServerHarness server = withOperatorSteve().type("reload", "bukkit:reload", "as Steve /paper reload", "paper version");
        assertEquals(2, server.count("[CONSOLE] [AmethystGuard] " + BLOCKED));
        assertTrue(server.told("Steve", BLOCKED));
        assertEquals(1, server.count(UNKNOWN));
        server.set("protect-server-reload: true", "protect-server-reload: false");
        // With the guard off, reload reaches the test server, which has no reload command, so the
        // cleared output holds exactly one unknown-command line.
        assertEquals(1, server.type("reload").count(UNKNOWN));
    }

    @Test
    void unloadCommandsAimedAtThisPluginAreBlocked() throws Exception {
        // Of the six console lines, the counts expect four refused and two let through as unknown
        // commands; Steve's line, in capitals and with another alias, must be refused too.
        ServerHarness server = withOperatorSteve().type("plugman unload AmethystGuard", "pm disable ag", "plugmanx reloadplugin all",
                "pm unload", "as Steve /PM UnloadPlugin aog", "pm unload Essentials", "pm list AmethystGuard");
        assertEquals(4, server.count("[CONSOLE] [AmethystGuard] " + BLOCKED));
        assertTrue(server.told("Steve", BLOCKED));
        assertEquals(2, server.count(UNKNOWN));
        server.set("protect-plugin-unload: true", "protect-plugin-unload: false");
        assertEquals(1, server.type("pm unload AmethystGuard").count(UNKNOWN));
    }

    @Test
    void nestedOpIsBlocked() throws Exception {
        // op and deop wrapped in execute are sent by the console and by Steve; the third line only
        // has op as an argument of say, so it passes through and gives the one unknown-command
        // line.
        ServerHarness server = withOperatorSteve().type("execute as @a run op Alex", "as Steve /execute as @s run minecraft:deop Steve",
                "execute as @a run say op");
        assertTrue(server.told("CONSOLE", "Op and deop cannot"));
        assertTrue(server.told("Steve", "Op and deop cannot"));
        assertEquals(1, server.count(UNKNOWN));
        // Steve is still an operator after a tick, so the nested deop never ran.
        assertTrue(server.tick(1).op("Steve"));
    }

    @Test
    void disabledPluginEnablesItselfOnceUnlessStoppingOrUnprotected() throws Exception {
        // disable goes straight to the plugin manager; Alex's setop still being undone shows the
        // plugin is running again.
        ServerHarness server = withOperatorSteve().type("disable AmethystGuard", "join Alex", "setop Alex true").tick(2).clear();
        assertTrue(server.op("Steve") && !server.op("Alex"));
        // Each of the three lines must be handled exactly once: status answers, reload is refused,
        // and the setop is reverted with a single warning.
        server.type("amethystguard status", "reload", "setop Alex true").tick(1);
        assertEquals(1, server.count("[CONSOLE] [AmethystGuard] Reload guard"));
        assertEquals(1, server.count("[CONSOLE] [AmethystGuard] " + BLOCKED));
        assertEquals(1, server.count("[AmethystGuard] WARNING: Blocked"));
        // stop disables every plugin, and this time the plugin must stay disabled.
        server.type("stop");
        assertFalse(Bukkit.getPluginManager().getPlugin("AmethystGuard").isEnabled());
        // With unload protection off, a disabled plugin stays down and its own command becomes
        // unknown.
        server = started("settings:\n  protect-plugin-unload: false\n");
        assertTrue(server.type("disable AmethystGuard", "amethystguard status").said(UNKNOWN));
    }

    @Test
    void reloadReadsConfigAndLanguageAgainAndStatusShowsThem() throws Exception {
        ServerHarness server = started("").type("amethystguard status");
        assertTrue(server.told("CONSOLE", "Reload guard: ON, deop guard: ON, unload guard: ON, sounds: ON, password set: ON"));
        server.set("  sounds: true", "  sounds: false");
        server.set("protect-server-reload: true", "protect-server-reload: false");
        // The status line now shows both switches that were turned off.
        assertTrue(server.type("amethystguard status").told("CONSOLE", "Reload guard: OFF, deop guard: ON, unload guard: ON, sounds: OFF,"));
        server.set("language: en", "language: hu");
        // The set before this already reloaded with language hu, so this reload's confirmation is
        // in Hungarian.
        assertTrue(server.type("ag reload").told("CONSOLE", "A konfiguráció"));
        // lang/xx.yml does not exist, so Lang.load falls back to lang/en.yml and the usage text is
        // English again.
        server.set("language: hu", "language: xx");
        assertTrue(server.type("amethystguard bogus").told("CONSOLE", "Usage: /amethystguard"));
    }

    @Test
    void helpListsTheLanguageFileLinesAndTheCommandNeedsThePermission() throws Exception {
        // help and ? under two command names both print the help list, so each help line appears
        // twice; Alex joined but was never made an operator.
        ServerHarness server = started("").type("join Alex", "amethystguard help", "aog ?", "as Alex /amethystguard status");
        assertEquals(2, server.count("[CONSOLE] /op <player> <password> - "));
        assertEquals(2, server.count("[CONSOLE] /amethystguard reload - "));
        assertTrue(server.told("Alex", "You do not have permission"));
    }

    @Test
    void tabCompletesSubcommands() throws Exception {
        // The first line ends in a space, so the split with limit -1 leaves an empty last argument
        // and all three subcommands are offered; s and RE narrow the list, the latter ignoring
        // case.
        ServerHarness server = withOperatorSteve().type("tab console amethystguard ", "tab Steve /ag s", "tab console amethystguard RE");
        assertTrue(server.said("[CONSOLE] tab: [reload, status, help]"));
        assertTrue(server.said("[Steve] tab: [status]"));
        assertTrue(server.said("[CONSOLE] tab: [reload]"));
    }

    @Test
    void soundsPlayToPlayersAndUnknownNamesAreLogged() throws Exception {
        ServerHarness server = withOperatorSteve().type("as Steve /op Alex wrong");
        assertTrue(server.said("[Steve] sound: entity.villager.no 1.0 1.0"));
        // The sound name and the volume line after it are replaced together; no.such_sound is not
        // in the sound registry, so a warning names it.
        server.set("name: entity.villager.no\n    volume: 1.0", "name: no.such_sound\n    volume: 0.5");
        assertTrue(server.type("as Steve /op Alex wrong").said("[AmethystGuard] WARNING: Unknown sound in config.yml: no.such_sound"));
        server.set("  sounds: true", "  sounds: false");
        // With sounds off, even a successful op must play nothing.
        assertFalse(server.type("as Steve /op Alex pw").said("[Steve] sound"));
    }

    @Test
    void everyLanguageFileHoldsEveryKey() throws Exception {
        // The first file read, English, becomes the reference the other languages are compared to.
        Map<String, Map<String, Object>> english = null;
        for (String language : new String[] {"en", "hu", "es"}) {
            // The path is relative to the working directory, so the source resources are read, not
            // the copies in target/classes.
            Map<String, Map<String, Object>> file = new Yaml().load(Files.readString(Path.of("src/main/resources/lang/" + language + ".yml")));
            english = english == null ? file : english;
            assertEquals(english.keySet(), file.keySet(), language);
            // Only the top-level keys and those of the messages and title sections are compared;
            // deeper levels go unchecked.
            assertEquals(english.get("messages").keySet(), file.get("messages").keySet(), language);
            assertEquals(english.get("title").keySet(), file.get("title").keySet(), language);
        }
    }
}
