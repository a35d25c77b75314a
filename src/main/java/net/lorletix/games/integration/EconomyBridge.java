package net.lorletix.games.integration;

import java.math.BigDecimal;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.config.ConfigFile;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Bridge economico. Usa l'{@code EconomyProvider} di ShadowBasics se
 * registrato, altrimenti l'{@code Economy} di Vault; nessun sistema monetario
 * duplicato, solo le API che il plugin espone.
 * <p>
 * L'aggancio avviene all'avvio e, se l'economia non era ancora disponibile,
 * alla registrazione di un servizio successivo.
 * <p>
 * Senza economia il saldo e' 0, gli accrediti falliscono e gli addebiti
 * riescono o meno secondo {@code economy.free-when-missing}.
 * <p>
 * Tutti gli accessi passano per reflection: il layer non dipende da questi
 * plugin a compile time, quindi funziona anche senza.
 */
public final class EconomyBridge {
    private final GamesCore core;

    /**
     * Holds whichever service attach() found first. Null means no economy, and while it stays null
     * every later service registration triggers another attach().
     */
    private Object provider;          // EconomyProvider o Vault Economy
    private String kind = "none";

    /**
     * Stays true when the main config is missing or lacks the key, so charges succeed without an
     * economy by default.
     */
    private boolean freeWhenMissing = true;

    public EconomyBridge(GamesCore core) {
        this.core = core;
    }

    public void start() {
        ConfigFile config = core.configs().main();
        if (config != null) {
            freeWhenMissing = config.getBool("economy.free-when-missing", true);
        }
        attach();
        // The economy plugin may register its service after this one starts. Once a provider is
        // set, further registrations are ignored.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onRegister(ServiceRegisterEvent event) {
                if (provider == null) attach();
            }
        }, core.plugin());
    }

    /**
     * The ShadowBasics provider wins and returns early, so Vault is used only when it is not
     * registered. Throwable is caught so that an absent class just skips that step.
     */
    private void attach() {
        // 1) EconomyProvider di ShadowBasics
        try {
            Class<?> type = Class.forName("net.lorletix.basics.api.economy.EconomyProvider");
            RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(type);
            if (rsp != null) {
                provider = rsp.getProvider();
                kind = "ShadowEconomy";
                return;
            }
        } catch (Throwable ignored) {}
        // 2) Vault
        try {
            Class<?> type = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(type);
            if (rsp != null) {
                provider = rsp.getProvider();
                kind = "Vault";
            }
        } catch (Throwable ignored) {}
    }

    public boolean available() { return provider != null; }

    public String kind() { return kind; }

    /** Saldo del giocatore, 0 se l'economia non e' disponibile. */
    public double balance(UUID player) {
        if (provider == null) return 0D;
        try {
            // kind picks the method shapes. Vault takes an OfflinePlayer and a double, while the
            // ShadowBasics provider takes a UUID and a BigDecimal.
            if ("Vault".equals(kind)) {
                OfflinePlayer off = Bukkit.getOfflinePlayer(player);
                Object result = provider.getClass().getMethod("getBalance", OfflinePlayer.class)
                        .invoke(provider, off);
                // A null or non-numeric result reads as 0, the same as no economy.
                return result instanceof Number n ? n.doubleValue() : 0D;
            }
            Object result = provider.getClass().getMethod("balance", UUID.class).invoke(provider, player);
            return result instanceof Number n ? n.doubleValue() : 0D;
        } catch (Throwable ignored) {
            return 0D;
        }
    }

    /** Accredita; false se l'economia non e' disponibile o la chiamata fallisce. */
    public boolean deposit(UUID player, double amount) {
        // Zero or negative amounts are refused before any call, even with a provider attached.
        if (provider == null || amount <= 0) return false;
        try {
            if ("Vault".equals(kind)) {
                OfflinePlayer off = Bukkit.getOfflinePlayer(player);
                provider.getClass().getMethod("depositPlayer", OfflinePlayer.class, double.class)
                        .invoke(provider, off, amount);
                return true;
            }
            provider.getClass().getMethod("deposit", UUID.class, java.math.BigDecimal.class)
                    .invoke(provider, player, BigDecimal.valueOf(amount));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Addebita; true = andato a buon fine. */
    public boolean withdraw(UUID player, double amount) {
        // A non-positive charge succeeds without touching any economy, attached or not.
        if (amount <= 0D) return true;
        if (provider == null) return freeWhenMissing;
        try {
            if ("Vault".equals(kind)) {
                OfflinePlayer off = Bukkit.getOfflinePlayer(player);
                Object has = provider.getClass().getMethod("has", OfflinePlayer.class, double.class)
                        .invoke(provider, off, amount);
                // Only an explicit false stops the charge. A null or non-Boolean result goes on to
                // withdrawPlayer.
                if (Boolean.FALSE.equals(has)) return false;
                provider.getClass().getMethod("withdrawPlayer", OfflinePlayer.class, double.class)
                        .invoke(provider, off, amount);
                return true;
            }
            Object result = provider.getClass().getMethod("withdraw", UUID.class, java.math.BigDecimal.class)
                    .invoke(provider, player, BigDecimal.valueOf(amount));
            // A non-Boolean result, such as null from a void method, counts as success. Only
            // Boolean false fails.
            return !(result instanceof Boolean b) || b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public boolean has(UUID player, double amount) {
        if (provider == null) return freeWhenMissing;
        // balance() reads 0 on any failure, so a failing lookup makes this false for every
        // positive amount.
        return balance(player) >= amount;
    }
}
