package net.lorletix.games.core.music;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.games.core.config.ConfigFile;

import org.bukkit.Sound;

/**
 * Un brano, descritto in UN file YAML (vedi {@link MusicService} per la
 * cartella).
 *
 * Un brano deve avere ALMENO una fra:
 *  - un suono singolo ("sound");
 *  - una melodia, fatta di note musicali che scattano a tempo.
 *
 * Se nessuna delle due c'è, il brano viene IGNORATO (con un avviso nei log
 * al caricamento).
 *
 * La melodia usa solo suoni VANILLA di Minecraft. Per usare voci/effetti
 * personalizzati di un resource pack, scrivi il nome del suono nel campo "sound".
 */
public final class MusicTrack {

    // Scala cromatica dei note-block, da Fa#3 a Fa#5 (due ottave).
    private static final String[] SCALE = {
            "F#3", "G3", "G#3", "A3", "A#3", "B3",
            "C4", "C#4", "D4", "D#4", "E4", "F4",
            "F#4", "G4", "G#4", "A4", "A#4", "B4",
            "C5", "C#5", "D5", "D#5", "E5", "F5", "F#5"
    };

    /**
     * For a rest the note field is 0 and ignored.
     */
    public record Step(int note, boolean rest) {}

    private final String id;
    private String displayName;
    /** Suono singolo opzionale, può mancare se si usa solo la melodia. */
    private String sound;
    private float volume = 1.0F;
    private float pitch = 1.0F;
    private Duration length = Duration.ofMinutes(2);

    private Sound instrument = Sound.BLOCK_NOTE_BLOCK_BIT;
    // Tick fra una nota e la successiva.
    private int tempoTicks = 4;
    private boolean loop = true;
    private List<Step> melody = List.of();

    private MusicTrack(String id) {
        this.id = id;
        this.displayName = id;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public String sound() { return sound; }
    public float volume() { return volume; }
    public float pitch() { return pitch; }
    public Duration length() { return length; }
    public Sound instrument() { return instrument; }
    public int tempoTicks() { return tempoTicks; }
    public boolean loop() { return loop; }
    public List<Step> melody() { return melody; }

    public boolean hasSound() { return sound != null && !sound.isBlank(); }
    public boolean hasMelody() { return !melody.isEmpty(); }

    /** Vero se il brano suona QUALCOSA: senza suono né melodia non va avviato. */
    public boolean isPlayable() { return hasSound() || hasMelody(); }

    /** Durata in tick della melodia (una passata completa). */
    public int melodyTicks() { return melody.size() * tempoTicks; }

    public static MusicTrack load(ConfigFile file) {
        // Without an id key the file id minus its extension is used; stripExtension turns
        // "party.yml" into "party".
        String id = file.getString("id", stripExtension(file.id()));
        MusicTrack track = new MusicTrack(id);
        track.displayName = file.getString("display-name", id);
        track.sound = file.getString("sound", null);
        track.volume = (float) file.getDouble("volume", 1.0);
        track.pitch = (float) file.getDouble("pitch", 1.0);
        track.length = file.getDuration("length", Duration.ofMinutes(2));

        // The default is 4 ticks; 1 and 200 are passed as bounds for the tempo.
        track.tempoTicks = file.getInt("melody.tempo", 4, 1, 200);
        track.loop = file.getBool("melody.loop", true);
        String instrument = file.getString("melody.instrument", "BIT");
        track.instrument = instrumentOf(instrument);
        track.melody = parseMelody(file.getString("melody.notes", null));
        // A null return tells MusicService to skip the file with a warning.
        return track.isPlayable() ? track : null;
    }

    /**
     * Legge le note separate da spazi/virgole: {@code "F#4 . G4 A4"}.
     * "." , "-" e "r" sono pause; una parola sconosciuta diventa pausa
     * e non rompe il brano.
     */
    static List<Step> parseMelody(String raw) {
        if (raw == null || raw.isBlank()) return List.of();
        List<Step> out = new ArrayList<>();
        // A run of spaces and commas counts as one separator; trimming first avoids an empty
        // leading token.
        for (String token : raw.trim().split("[\\s,]+")) {
            if (token.isEmpty()) continue;
            if (token.equals(".") || token.equals("-") || token.equalsIgnoreCase("r")) {
                out.add(new Step(0, true));
                continue;
            }
            int index = noteIndex(token);
            // Unknown tokens become rests, so later notes keep their position in time.
            out.add(index < 0 ? new Step(0, true) : new Step(index, false));
        }
        // The returned list is unmodifiable.
        return List.copyOf(out);
    }

    static int noteIndex(String name) {
        // Only sharps are recognised, and case does not matter; a flat name such as "Bb4" returns
        // -1.
        String wanted = name.trim().toUpperCase(Locale.ROOT).replace("♯", "#");
        for (int i = 0; i < SCALE.length; i++) {
            if (SCALE[i].equalsIgnoreCase(wanted)) return i;
        }
        return -1;
    }

    public static float pitchOf(int note) {
        // Index 12 (F#4) is pitch 1.0, and each octave halves or doubles it: 0 gives 0.5 and 24
        // gives 2.0.
        return (float) Math.pow(2.0, (note - 12) / 12.0);
    }

    /** Nome stampabile di una nota della scala ({@code "C#4"}). */
    public static String noteName(int note) {
        // Out-of-range indexes print as "?".
        return note >= 0 && note < SCALE.length ? SCALE[note] : "?";
    }

    /** Le note scrivibili nel file. */
    public static List<String> scale() {
        return List.of(SCALE);
    }

    static Sound instrumentOf(String name) {
        // Null and unknown names fall back to BIT, the same default as the field.
        if (name == null) return Sound.BLOCK_NOTE_BLOCK_BIT;
        return switch (name.trim().toUpperCase(Locale.ROOT)) {
            case "HARP", "PIANO" -> Sound.BLOCK_NOTE_BLOCK_HARP;
            case "BASS", "DOUBLE_BASS" -> Sound.BLOCK_NOTE_BLOCK_BASS;
            case "BASEDRUM", "KICK" -> Sound.BLOCK_NOTE_BLOCK_BASEDRUM;
            case "SNARE" -> Sound.BLOCK_NOTE_BLOCK_SNARE;
            case "HAT" -> Sound.BLOCK_NOTE_BLOCK_HAT;
            case "BELL" -> Sound.BLOCK_NOTE_BLOCK_BELL;
            case "FLUTE" -> Sound.BLOCK_NOTE_BLOCK_FLUTE;
            case "CHIME" -> Sound.BLOCK_NOTE_BLOCK_CHIME;
            case "GUITAR" -> Sound.BLOCK_NOTE_BLOCK_GUITAR;
            case "XYLOPHONE" -> Sound.BLOCK_NOTE_BLOCK_XYLOPHONE;
            case "IRON_XYLOPHONE", "VIBRAPHONE" -> Sound.BLOCK_NOTE_BLOCK_IRON_XYLOPHONE;
            case "COW_BELL", "COWBELL" -> Sound.BLOCK_NOTE_BLOCK_COW_BELL;
            case "DIDGERIDOO" -> Sound.BLOCK_NOTE_BLOCK_DIDGERIDOO;
            case "BANJO" -> Sound.BLOCK_NOTE_BLOCK_BANJO;
            case "PLING" -> Sound.BLOCK_NOTE_BLOCK_PLING;
            default -> Sound.BLOCK_NOTE_BLOCK_BIT;
        };
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Quanto dura davvero il brano: il tempo di un suono è la sua
     * {@code length}, quello di una melodia viene dagli stessi tick che la
     * riproducono.
     */
    public Duration effectiveLength() {
        if (hasSound()) return length;
        // One tick is 50 ms; e.g. 16 steps at tempo 4 give 64 ticks, which is 3200 ms. An empty
        // melody still yields 50 ms, and looping is not counted.
        return Duration.ofMillis(Math.max(1, melodyTicks()) * 50L);
    }

    @Override
    public String toString() {
        return id + (hasSound() ? " [sound]" : "") + (hasMelody() ? " [" + melody.size() + " note]" : "");
    }
}
