package net.lorletix.games.core.music;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.config.ConfigFile;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Riproduce i brani con i suoni VANILLA di Minecraft (suoni di strumento e
 * di note-block), quindi non chiede alcun resource pack.
 *
 * <p>Il "sound" di un brano può anche puntare a un suono personalizzato
 * di un resource pack (es. "namespace:my.song.theme"): questo servizio
 * lo riproduce via API Bukkit, esattamente come i suoni vanilla.
 *
 * <p>Ogni riproduzione restituisce un id di sessione, da fermare con
 * {@link #stop(long)}.
 */
public final class MusicService {

    /**
     * Listeners are fixed as UUIDs when the session starts; online() resolves them on every use,
     * so players who left are skipped and ones who rejoin hear it again.
     */
    private static final class Session {
        final MusicTrack track;
        final List<UUID> listeners = new ArrayList<>();
        BukkitTask task;
        int step;
        boolean stopped;

        Session(MusicTrack track) {
            this.track = track;
        }
    }

    /**
     * Every sound uses RECORDS, so silence() also stops any other RECORDS sound the player is
     * hearing.
     */
    private static final SoundCategory CATEGORY = SoundCategory.RECORDS;

    private final GamesCore core;
    private final Map<String, MusicTrack> tracks = new LinkedHashMap<>();
    private final Map<Long, Session> sessions = new LinkedHashMap<>();
    private final Random random = new Random();
    private long nextSession = 1L;
    private boolean enabled = true;
    private String folder = "music";

    public MusicService(GamesCore core) {
        this.core = core;
    }

    public void start() {
        ConfigFile config = core.configs().main();
        if (config != null) {
            enabled = config.getBool("music.enabled", true);
            folder = config.getString("music.folder", "music");
        }
        load();
    }

    /** (Ri)carica tutti i brani dalla cartella configurata. */
    public void load() {
        // Sessions are stopped first so nothing keeps playing a track that the reload drops or
        // replaces.
        stopAll();
        tracks.clear();
        // When disabled the track map stays empty, so get and pick return null.
        if (!enabled) return;
        core.configs().ensureFolder(folder);
        core.configs().saveDefaults(EXAMPLES);
        for (File file : core.configs().listYaml(folder)) {
            try {
                ConfigFile config = core.configs().open(folder + "/" + file.getName());
                MusicTrack track = MusicTrack.load(config);
                if (track == null) {
                    core.log().warning("Track " + file.getName()
                            + " skipped: it has neither 'sound' nor 'melody.notes'.");
                    continue;
                }
                // Ids are stored lower-case; if two files share an id, the one listed later wins.
                tracks.put(track.id().toLowerCase(Locale.ROOT), track);
            } catch (Exception ex) {
                core.log().warning("Track " + file.getName() + " not loaded: " + ex.getMessage());
            }
        }
    }

    /** I brani di esempio forniti col plugin. */
    private static final String[] EXAMPLES = {
            "music/party.yml",
            "music/tension.yml",
            "music/chase.yml",
            "music/victory.yml",
            "music/custom-pack-example.yml"
    };

    public boolean isEnabled() {
        return enabled;
    }

    public int count() { return tracks.size(); }

    public MusicTrack get(String id) {
        // Lookup is case-insensitive; a null id gives null.
        return id == null ? null : tracks.get(id.toLowerCase(Locale.ROOT));
    }

    public List<String> ids() { return new ArrayList<>(tracks.keySet()); }

    /** Sceglie a caso un brano dalla playlist dichiarata (o fra tutti se la lista è vuota). */
    public MusicTrack pick(List<String> playlist) {
        List<MusicTrack> candidates = new ArrayList<>();
        if (playlist != null && !playlist.isEmpty()) {
            for (String id : playlist) {
                MusicTrack found = get(id);
                if (found != null) candidates.add(found);
            }
        }
        // Unknown playlist ids are dropped; if none resolve, every loaded track becomes a
        // candidate.
        if (candidates.isEmpty()) candidates.addAll(tracks.values());
        if (candidates.isEmpty()) return null;
        return candidates.get(random.nextInt(candidates.size()));
    }

    /**
     * Avvia un brano per tutti gli ascoltatori indicati e restituisce l'id di
     * sessione (0 se non è partito, es. musica spenta o nessun brano).
     */
    public long play(MusicTrack track, Collection<? extends Player> listeners) {
        if (!enabled || track == null || listeners == null || listeners.isEmpty()) return 0L;
        Session session = new Session(track);
        for (Player player : listeners) {
            if (player != null && player.isOnline()) session.listeners.add(player.getUniqueId());
        }
        if (session.listeners.isEmpty()) return 0L;
        // Ids start at 1, so 0 always means that nothing started.
        long id = nextSession++;
        sessions.put(id, session);
        // A sound track is played once, and its session stays registered until stop or stopAll;
        // length is not used here.
        if (track.hasSound()) {
            // Brano a suono singolo: lo interrompiamo alla fine della sessione.
            for (Player player : online(session)) {
                player.playSound(player.getLocation(), track.sound(), CATEGORY, track.volume(), track.pitch());
            }
            return id;
        }
        startMelody(session);
        return id;
    }

    /** Sceglie un brano dalla playlist e lo riproduce. */
    public long play(List<String> playlist, Collection<? extends Player> listeners) {
        return play(pick(playlist), listeners);
    }

    private void startMelody(Session session) {
        MusicTrack track = session.track;
        // One step per period; e.g. tempo 4 plays 5 steps per second.
        long period = track.tempoTicks();
        session.task = core.scheduler().repeating(period, () -> {
            // Checked first so a stopped session plays nothing more.
            if (session.stopped) return;
            // A non-looping melody stops on the tick after its last step; a looping one restarts
            // at step 0 with no gap.
            if (session.step >= track.melody().size()) {
                if (!track.loop()) {
                    stopSession(session);
                    return;
                }
                session.step = 0;
            }
            MusicTrack.Step step = track.melody().get(session.step++);
            // A rest still uses up its tick, which keeps the timing of later notes.
            if (step.rest()) return;

            float pitch = MusicTrack.pitchOf(step.note());
            for (Player player : online(session)) {
                player.playSound(player.getLocation(), track.instrument(), CATEGORY, 1.0F, pitch);
            }
        });
    }

    /** Ferma una sessione (es. quando si passa al brano successivo). */
    public void stop(long sessionId) {
        Session session = sessions.get(sessionId);
        if (session != null) stopSession(session);
    }

    private void stopSession(Session session) {
        // Repeated calls do nothing after the first, so stop, stopAll and the melody task can all
        // reach here.
        if (session.stopped) return;
        session.stopped = true;
        if (session.task != null) {
            session.task.cancel();
            session.task = null;
        }
        if (session.track.hasSound()) {
            for (Player player : online(session)) {
                // Only sound tracks need stopSound; melody output ends when the task is cancelled.
                player.stopSound(session.track.sound(), CATEGORY);
            }
        }
        // Removed by value because the session does not store its own id.
        sessions.values().remove(session);
    }

    public boolean isPlaying(long sessionId) {
        Session session = sessions.get(sessionId);
        return session != null && !session.stopped;
    }

    /** Ferma tutte le musiche. */
    public void stopAll() {
        // Iterates a copy because stopSession removes entries from sessions.
        for (Session session : new ArrayList<>(sessions.values())) stopSession(session);
        sessions.clear();
    }

    /** Ferma le musiche per un solo giocatore. */
    public void silence(Player player) {
        if (player == null) return;
        // Stops every RECORDS sound for this player, then drops the player from all sessions so
        // later notes skip them; the sessions themselves keep running.
        player.stopSound(CATEGORY);
        for (Session session : new ArrayList<>(sessions.values())) {
            session.listeners.remove(player.getUniqueId());
        }
    }

    /**
     * Suona UNA nota di uno strumento, con gli stessi suoni note-block
     * di un brano.
     */
    public void note(Collection<? extends Player> listeners, String instrument, String note) {
        if (!enabled || listeners == null) return;
        Sound sound = MusicTrack.instrumentOf(instrument);
        int index = MusicTrack.noteIndex(note);
        // An unknown note name falls back to pitch 1.0, the same as index 12 (F#4).
        float pitch = index < 0 ? 1.0F : MusicTrack.pitchOf(index);
        for (Player player : listeners) {
            if (player != null && player.isOnline()) {
                player.playSound(player.getLocation(), sound, CATEGORY, 1.0F, pitch);
            }
        }
    }

    private List<Player> online(Session session) {
        List<Player> out = new ArrayList<>(session.listeners.size());
        for (UUID uuid : session.listeners) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) out.add(player);
        }
        return out;
    }

    public void stop() {
        stopAll();
    }
}
