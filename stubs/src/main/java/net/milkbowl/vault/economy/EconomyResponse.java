/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package net.milkbowl.vault.economy;

/** Outcome of a deposit or withdrawal. */
public class EconomyResponse {

    public enum ResponseType { SUCCESS, FAILURE }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }
}
