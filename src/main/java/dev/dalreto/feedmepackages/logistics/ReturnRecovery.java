/*
 * Gives operators commands under "fmp recovery" to list, inspect and settle return escrows whose
 * handoff outcome is unresolved. An operator can confirm a handoff as sent or not sent with
 * written evidence, or retry the refund of an escrow that was already rejected. The confirm and
 * retryRefund paths check, in order: permission and server thread, no return operation running on
 * the cache, a ledger with no recorded problem, and an escrow whose id matches the handoff
 * argument. Only then do they touch the ledger. Every state change is wrapped in a begin audit
 * line and a result audit line, and each Result is answered with a translation key built from its
 * lowercase name.
 */
package dev.dalreto.feedmepackages.logistics;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.storage.CacheLedger;
import dev.dalreto.feedmepackages.storage.ReturnEscrow;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class ReturnRecovery {
	private ReturnRecovery() {}

	/**
	 * The success flag decides whether reply sends a success or failure message and whether the
	 * command returns 1 or 0; the lowercase constant name is the key suffix, so REFUND_PENDING
	 * looks up "command.create_feed_me_packages.recovery.refund_pending".
	 */
	public enum Result {
		SENT(true),
		REFUNDED(true),
		REFUND_PENDING(true),
		FORBIDDEN(false),
		STORAGE_LOCKED(false),
		MISSING(false),
		STALE(false),
		ALREADY_REJECTED(false),
		NOT_REJECTED(false),
		EVIDENCE_REQUIRED(false),
		BUSY(false);

		final boolean success;

		Result(boolean success) {
			this.success = success;
		}
	}

	/**
	 * The level 2 requirement on the root hides every subcommand from lower sources; "list"
	 * without a start argument begins at 0.
	 */
	public static void register(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.literal("fmp")
			.requires(source -> source.hasPermission(2))
			.then(Commands.literal("recovery")
				.executes(context -> help(context.getSource()))
				.then(Commands.literal("list")
					.executes(context -> list(context.getSource(), 0))
					.then(Commands.argument("start", IntegerArgumentType.integer(0))
						.executes(context -> list(context.getSource(),
							IntegerArgumentType.getInteger(context, "start")))))
				.then(Commands.literal("inspect")
					.then(Commands.argument("cache", UuidArgument.uuid())
						.executes(context -> inspect(context.getSource(),
							UuidArgument.getUuid(context, "cache")))))
				.then(confirmation("confirm-sent", true))
				.then(confirmation("confirm-not-sent", false))
				.then(Commands.literal("retry-refund")
					.then(Commands.argument("cache", UuidArgument.uuid())
						.then(Commands.argument("handoff", UuidArgument.uuid())
							.executes(context -> reply(context.getSource(), retryRefund(context.getSource(),
								UuidArgument.getUuid(context, "cache"),
								UuidArgument.getUuid(context, "handoff")))))))));
	}

	/**
	 * Builds confirm-sent and confirm-not-sent with one argument chain; the evidence argument is
	 * greedy, so it takes the rest of the line, spaces included.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> confirmation(String name, boolean sent) {
		return Commands.literal(name)
			.then(Commands.argument("cache", UuidArgument.uuid())
				.then(Commands.argument("handoff", UuidArgument.uuid())
					.then(Commands.argument("evidence", StringArgumentType.greedyString())
						.executes(context -> reply(context.getSource(), confirm(context.getSource(),
							UuidArgument.getUuid(context, "cache"),
							UuidArgument.getUuid(context, "handoff"),
							sent,
							StringArgumentType.getString(context, "evidence")))))));
	}

	/**
	 * The order of checks decides the reported Result: blank evidence gives EVIDENCE_REQUIRED even
	 * when no escrow exists. A handoff UUID that no longer equals the escrow's id gives STALE
	 * instead of acting on a newer escrow.
	 */
	public static Result confirm(CommandSourceStack source, UUID cache, UUID handoff, boolean sent, String evidence) {
		if (!allowed(source)) return Result.FORBIDDEN;
		if (!validEvidence(evidence)) return Result.EVIDENCE_REQUIRED;
		if (ReturnService.operating(source.getServer(), cache)) return Result.BUSY;
		CacheLedger ledger = CacheLedger.get(source.getServer());
		if (!ledger.problem().isEmpty()) return Result.STORAGE_LOCKED;
		ReturnEscrow hold = ledger.returnEscrow(cache);
		if (hold == null) return Result.MISSING;
		if (!hold.id().equals(handoff)) return Result.STALE;
		if (hold.rejected()) return Result.ALREADY_REJECTED;
		hold.settled(ledger.find(cache), source.registryAccess());

		String decision = sent ? "sent" : "not-sent";
		// The begin line is logged before any ledger change, so the decision and evidence are
		// recorded even if finishReturn or rejectReturn throws.
		audit(source, hold, decision, "begin", evidence.strip());
		Result result;
		if (sent) {
			ledger.finishReturn(hold, source.registryAccess());
			ReturnService.recovered(hold, true);
			result = Result.SENT;
		} else {
			// The escrow is marked rejected before the refund is tried. If the refund fails, the
			// result is REFUND_PENDING and the rejected escrow stays in the ledger, where
			// retry-refund can pick it up later.
			ReturnEscrow rejected = ledger.rejectReturn(hold);
			result = ReturnService.retryRefund(source.getServer(), rejected)
				? Result.REFUNDED
				: Result.REFUND_PENDING;
			if (result == Result.REFUNDED) ReturnService.recovered(hold, false);
		}
		audit(source, hold, decision, result.name(), evidence.strip());
		return result;
	}

	/**
	 * Same gates as confirm without evidence, but the escrow must already be rejected, so this can
	 * only follow a confirm-not-sent. The audit evidence field carries a fixed marker instead of
	 * operator text.
	 */
	public static Result retryRefund(CommandSourceStack source, UUID cache, UUID handoff) {
		if (!allowed(source)) return Result.FORBIDDEN;
		if (ReturnService.operating(source.getServer(), cache)) return Result.BUSY;
		CacheLedger ledger = CacheLedger.get(source.getServer());
		if (!ledger.problem().isEmpty()) return Result.STORAGE_LOCKED;
		ReturnEscrow hold = ledger.returnEscrow(cache);
		if (hold == null) return Result.MISSING;
		if (!hold.id().equals(handoff)) return Result.STALE;
		if (!hold.rejected()) return Result.NOT_REJECTED;
		hold.settled(ledger.find(cache), source.registryAccess());

		audit(source, hold, "retry-refund", "begin", "previous-confirmed-rejection");
		Result result = ReturnService.retryRefund(source.getServer(), hold)
			? Result.REFUNDED
			: Result.REFUND_PENDING;
		if (result == Result.REFUNDED) ReturnService.recovered(hold, false);
		audit(source, hold, "retry-refund", result.name(), "previous-confirmed-rejection");
		return result;
	}

	/**
	 * Permission alone is not enough: a call from any thread other than the server's own gets
	 * FORBIDDEN.
	 */
	private static boolean allowed(CommandSourceStack source) {
		return source.hasPermission(2) && source.getServer().isSameThread();
	}

	/**
	 * Accepts 1 to 256 UTF-16 chars that are not all whitespace and contain no control, format,
	 * line or paragraph separator code points, so the text cannot break the single audit line;
	 * "checked chest\n" fails on the newline.
	 */
	private static boolean validEvidence(String value) {
		return value != null && !value.isBlank() && value.length() <= 256
			&& value.codePoints().noneMatch(c -> Character.isISOControl(c)
				|| Character.getType(c) == Character.FORMAT
				|| Character.getType(c) == Character.LINE_SEPARATOR
				|| Character.getType(c) == Character.PARAGRAPH_SEPARATOR);
	}

	private static int help(CommandSourceStack source) {
		source.sendSuccess(() -> message("help"), false);
		return 1;
	}

	/**
	 * Sorts unresolved escrows by cache id and shows at most 20 rows from start; the header
	 * carries the total count and start, so a start past the end prints only the header.
	 */
	private static int list(CommandSourceStack source, int start) {
		CacheLedger ledger = CacheLedger.get(source.getServer());
		if (!ledger.problem().isEmpty()) return reply(source, Result.STORAGE_LOCKED);
		List<ReturnEscrow> holds = ledger.unresolvedReturns().stream()
			.sorted(Comparator.comparing(h -> h.handle().cacheId()))
			.toList();
		source.sendSuccess(() -> message("list", holds.size(), start), false);
		for (ReturnEscrow hold : holds.stream().skip(start).limit(20).toList()) source.sendSuccess(
			() -> message("row", hold.handle().cacheId(), hold.id(),
				hold.rejected() ? message("rejected") : message("uncertain")), false);
		return 1;
	}

	/**
	 * Read-only: shows the escrow's fields, naming its origin "inventory:N" when inventorySlot is
	 * non-negative and "cache:N" otherwise, then a warning message.
	 */
	private static int inspect(CommandSourceStack source, UUID cache) {
		CacheLedger ledger = CacheLedger.get(source.getServer());
		if (!ledger.problem().isEmpty()) return reply(source, Result.STORAGE_LOCKED);
		ReturnEscrow hold = ledger.returnEscrow(cache);
		if (hold == null) return reply(source, Result.MISSING);
		source.sendSuccess(() -> message("details", cache, hold.id(),
			hold.handle().playerId(), hold.transport(),
			hold.address(), cargoIdentity(hold), hold.amount(), hold.slot(),
			hold.inventorySlot() >= 0
				? "inventory:" + hold.inventorySlot()
				: "cache:" + hold.cacheSlot(),
			hold.rejected() ? message("rejected") : message("uncertain")), false);
		source.sendSuccess(() -> message("warning"), false);
		return 1;
	}

	/**
	 * UUID arguments are turned into strings before the translatable component is built; other
	 * values pass through unchanged.
	 */
	private static Component message(String key, Object... values) {
		Object[] arguments = Arrays.stream(values)
			.map(value -> value instanceof UUID ? value.toString() : value)
			.toArray();
		return Component.translatable("command.create_feed_me_packages.recovery." + key, arguments);
	}

	private static int reply(CommandSourceStack source, Result result) {
		Component text = message(result.name().toLowerCase(Locale.ROOT));
		if (result.success) source.sendSuccess(() -> text, false);
		else source.sendFailure(text);
		return result.success ? 1 : 0;
	}

	/**
	 * Describes the main variant, then each extra line as ", slot S xN variant". Each variant gets
	 * the SHA-256 hex of its encoded string, so two variants that print alike still differ in the
	 * log. Fluids use the "fluid/mB " prefix.
	 */
	private static String cargoIdentity(ReturnEscrow hold) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
				.digest(hold.encodedVariant().getBytes(StandardCharsets.UTF_8));
			String first = (hold.fluid() ? "fluid/mB " : "item ") + hold.variant()
				+ " [sha256:" + HexFormat.of().formatHex(digest) + "]";
			if (hold.extra().isEmpty()) return first;
			StringBuilder manifest = new StringBuilder(first);
			for (ReturnEscrow.Line line : hold.extra()) {
				byte[] hash = MessageDigest.getInstance("SHA-256")
					.digest(line.variant().encoded().getBytes(StandardCharsets.UTF_8));
				manifest.append(", slot ").append(line.slot())
					.append(" x").append(line.amount()).append(" ").append(line.variant())
					.append(" [sha256:").append(HexFormat.of().formatHex(hash)).append(']');
			}
			return manifest.toString();
		} catch (NoSuchAlgorithmException unavailable) {
			// SHA-256 is an algorithm every Java platform must provide, so this path is not
			// expected to run.
			throw new IllegalStateException("Required JDK digest unavailable", unavailable);
		}
	}

	/**
	 * Writes one warn-level line tagged FMP_RETURN_RECOVERY in a fixed key=value layout; carrier
	 * is the registry key of the carrier item, and source uses the same slot format as inspect.
	 */
	private static void audit(CommandSourceStack source, ReturnEscrow hold, String decision,
			String status, String evidence) {
		FeedMePackages.LOGGER.warn("FMP_RETURN_RECOVERY actor={} cache={} handoff={} originalPlayer={} "
			+ "decision={} status={} cargo={} amount={} carrier={} source={} evidence={}",
			source.getTextName(), hold.handle().cacheId(), hold.id(), hold.handle().playerId(),
			decision, status, cargoIdentity(hold), hold.amount(),
			BuiltInRegistries.ITEM.getKey(hold.carrier().getItem()),
			hold.inventorySlot() >= 0 ? "inventory:" + hold.inventorySlot() : "cache:" + hold.cacheSlot(),
			evidence);
	}
}
