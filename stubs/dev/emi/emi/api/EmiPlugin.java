// Stand-in for the EMI API (not served here): a plugin that EMI hands its registry to.
package dev.emi.emi.api;

public interface EmiPlugin {
    void register(EmiRegistry registry);
}
