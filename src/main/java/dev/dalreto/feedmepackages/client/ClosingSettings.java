/*
 * Tracks closing-settings requests for the last four windows, keyed by window id, with their
 * outcome. begin records PENDING, accept sets APPLIED or REJECTED from a matching receipt, and
 * tick sets UNCONFIRMED when no receipt came in time.
 */
package dev.dalreto.feedmepackages.client;

import dev.dalreto.feedmepackages.interaction.CacheActions;
import dev.dalreto.feedmepackages.network.PanelPackets;

import java.util.LinkedHashMap;
import java.util.UUID;

public final class ClosingSettings {
    public enum State {PENDING, APPLIED, REJECTED, UNCONFIRMED}

    public record Submission(PanelPackets.FinalSettings request, int tick, State state,
                             CacheActions.Result result) {
    }

    private final LinkedHashMap<UUID, Submission> recent = new LinkedHashMap<>();

    public boolean begin(PanelPackets.FinalSettings request, int tick) {
        UUID id = request.settings().window();
        // A second request for a window still held is refused.
        if (recent.containsKey(id)) return false;
        recent.put(id, new Submission(request, tick, State.PENDING, null));
        while (recent.size() > 4) recent.remove(recent.keySet().iterator().next());
        return true;
    }

    public void accept(PanelPackets.FinalSettingsReceipt receipt) {
        var submission = recent.get(receipt.window());
        if (submission == null) return;
        var request = submission.request().settings();
        // Receipts from another session or sequence are ignored; the state is not checked, so a
        // late receipt still replaces UNCONFIRMED.
        if (!request.session().equals(receipt.session()) || request.sequence() != receipt.sequence()) return;
        recent.put(receipt.window(), new Submission(submission.request(), submission.tick(),
                receipt.result() == CacheActions.Result.OK ? State.APPLIED : State.REJECTED, receipt.result()));
    }

    public void tick(int now) {
        // An entry begun at tick 200 becomes UNCONFIRMED at 301, not at 300; the long cast keeps
        // the subtraction from overflowing.
        recent.replaceAll((id, item) -> item.state() == State.PENDING && now - (long) item.tick() > 100
                ? new Submission(item.request(), item.tick(), State.UNCONFIRMED, null) : item);
    }

    public Submission get(UUID window) {
        return recent.get(window);
    }

    public void clear() {
        recent.clear();
    }
}
