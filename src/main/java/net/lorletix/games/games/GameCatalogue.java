/*
 * Creates one instance of each built-in game mode and passes it to the core's game registry, so a
 * single call makes all 32 modes known to the core. No state is kept here. The method reads the
 * registry from the given core once, then calls register once per mode.
 */
package net.lorletix.games.games;

import net.lorletix.games.GamesCore;
import net.lorletix.games.game.GameRegistry;
import net.lorletix.games.games.battleroyale.BattleRoyaleGame;
import net.lorletix.games.games.bedwars.BedWarsGame;
import net.lorletix.games.games.bingo.BingoGame;
import net.lorletix.games.games.blockparty.BlockPartyGame;
import net.lorletix.games.games.bridge.BridgeGame;
import net.lorletix.games.games.buildbattle.BuildBattleGame;
import net.lorletix.games.games.ctf.CtfGame;
import net.lorletix.games.games.dropper.DropperGame;
import net.lorletix.games.games.duels.DuelsGame;
import net.lorletix.games.games.eggwars.EggWarsGame;
import net.lorletix.games.games.gungame.GunGameGame;
import net.lorletix.games.games.hideandseek.HideAndSeekGame;
import net.lorletix.games.games.hungergames.HungerGamesGame;
import net.lorletix.games.games.infection.InfectionGame;
import net.lorletix.games.games.kitpvp.KitPvpGame;
import net.lorletix.games.games.koth.KothGame;
import net.lorletix.games.games.luckywars.LuckyWarsGame;
import net.lorletix.games.games.manhunt.ManhuntGame;
import net.lorletix.games.games.murdermystery.MurderMysteryGame;
import net.lorletix.games.games.oitc.OitcGame;
import net.lorletix.games.games.paintball.PaintballGame;
import net.lorletix.games.games.parkour.ParkourGame;
import net.lorletix.games.games.quake.QuakeGame;
import net.lorletix.games.games.race.RaceGame;
import net.lorletix.games.games.skywars.SkyWarsGame;
import net.lorletix.games.games.speedbuilders.SpeedBuildersGame;
import net.lorletix.games.games.spleef.SpleefGame;
import net.lorletix.games.games.sumo.SumoGame;
import net.lorletix.games.games.tdm.TdmGame;
import net.lorletix.games.games.tntrun.TntRunGame;
import net.lorletix.games.games.uhc.UhcGame;
import net.lorletix.games.games.woolwars.WoolWarsGame;

/** Registers every built-in game mode with the core. */
public final class GameCatalogue {

    /**
     * The private constructor keeps the class from being instantiated, since it only holds the
     * static registration routine.
     */
    private GameCatalogue() {}

    /**
     * Expects a core whose games() registry can already accept entries. Each mode is built with
     * its no-argument constructor at the moment it is registered, so a second call would create a
     * second set of instances and pass them to register.
     */
    public static void registerAll(GamesCore core) {
        // The registry is looked up once and reused for every register call below.
        GameRegistry r = core.games();
        // Registrations run top to bottom in the listed order. Adding a mode takes its import plus
        // one more register call in this list.
        r.register(new SkyWarsGame());
        r.register(new BedWarsGame());
        r.register(new EggWarsGame());
        r.register(new LuckyWarsGame());
        r.register(new BridgeGame());
        r.register(new WoolWarsGame());
        r.register(new CtfGame());
        r.register(new HungerGamesGame());
        r.register(new UhcGame());
        r.register(new BattleRoyaleGame());
        r.register(new InfectionGame());
        r.register(new ManhuntGame());
        r.register(new KitPvpGame());
        r.register(new DuelsGame());
        r.register(new OitcGame());
        r.register(new GunGameGame());
        r.register(new QuakeGame());
        r.register(new PaintballGame());
        r.register(new SumoGame());
        r.register(new TdmGame());
        r.register(new KothGame());
        r.register(new TntRunGame());
        r.register(new SpleefGame());
        r.register(new BlockPartyGame());
        r.register(new MurderMysteryGame());
        r.register(new HideAndSeekGame());
        r.register(new DropperGame());
        r.register(new RaceGame());
        r.register(new BingoGame());
        r.register(new BuildBattleGame());
        r.register(new SpeedBuildersGame());
        r.register(new ParkourGame());
    }
}
