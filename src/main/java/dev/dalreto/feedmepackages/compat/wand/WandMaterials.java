/*
 * Exposes the player's worn package cache as a container source for an external building tool's
 * container-handler API, which is reached only through reflection. initialize() looks up the
 * handler interface, checks that its method set and return types match what is expected, then
 * registers a dynamic proxy with the tool's static container manager. The proxy sends matches,
 * count and use calls to active, available and consume. These share the ready flag, so every path
 * reports nothing matched and no items moved unless registration succeeded. Real removal goes
 * through a MaterialTransaction that must commit.
 */
package dev.dalreto.feedmepackages.compat.wand;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.FmpConfig;
import dev.dalreto.feedmepackages.consumption.MaterialTransaction;
import dev.dalreto.feedmepackages.service.AccessGate;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

public final class WandMaterials {
	private static final String ROOT = "dev.polaris_light." + "constructionwand.";
	/**
	 * Volatile because proxy callbacks read it on other threads, while only initialize() writes
	 * it.
	 */
	private static volatile boolean ready;
	/**
	 * Makes initialize() run its body once per class load, even when it fails or the target mod is
	 * absent.
	 */
	private static boolean initialized;

	private WandMaterials() { }

	public static boolean ready() { return ready; }

	public static void initialize() {
		if (initialized) return;
		initialized = true;
		if (!ModList.get().isLoaded("constructionwand")) return;
		try {
			Class<?> api = Class.forName(ROOT + "api.IContainerHandler");
			Class<?> trace = Class.forName(ROOT + "containers.ContainerTrace");
			Method matches = api.getMethod("matches", Player.class, ItemStack.class, ItemStack.class);
			Method signature = api.getMethod("getSignature", Player.class, ItemStack.class);
			Method count = api.getMethod("countItems", Player.class, trace, ItemStack.class, ItemStack.class);
			Method use = api.getMethod("useItems", Player.class, trace, ItemStack.class, ItemStack.class, int.class);
			var expected = Map.of(matches, boolean.class, signature, int.class, count, int.class, use, int.class);
			// The interface must declare exactly the four looked-up methods with the expected
			// return types; any extra method or changed type aborts registration through the catch
			// below.
			if (!api.isInterface() || api.getMethods().length != expected.size()
					|| expected.entrySet().stream().anyMatch(e -> e.getKey().getReturnType() != e.getValue()))
				throw new NoSuchMethodException("Container handler contract changed");
			// The container manager is read from a public static field, so get(null) needs no
			// instance.
			Object manager = Class.forName(ROOT + "ConstructionWand").getField("containerManager").get(null);
			Method register = manager.getClass().getMethod("register", api);
			if (register.getReturnType() != boolean.class)
				throw new NoSuchMethodException("Container registration contract changed");
			Object adapter = Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] { api }, (proxy, method, args) -> {
				// Object methods are handled by proxy identity, so the registry can store and
				// compare the adapter without hitting the API dispatch below.
				if (method.getDeclaringClass() == Object.class) return switch (method.getName()) {
					case "equals" -> proxy == args[0];
					case "hashCode" -> System.identityHashCode(proxy);
					case "toString" -> "FMP active worn cache source";
					default -> throw new UnsupportedOperationException(method.toString());
				};
				if (method.equals(matches)) return active(args[0], (ItemStack) args[2]);
				if (method.equals(signature)) {
					// The signature is the identity hash of the given stack, with -1 folded to 0
					// so the result is never -1.
					int value = System.identityHashCode(args[1]);
					return value == -1 ? 0 : value;
				}
				if (method.equals(count)) return available(args[0], (ItemStack) args[2], (ItemStack) args[3]);
				if (method.equals(use)) return consume(args[0], (ItemStack) args[2], (ItemStack) args[3], (Integer) args[4]);
				throw new UnsupportedOperationException(method.toString());
			});
			// The manager's boolean reply becomes ready, so a refused registration leaves every
			// callback inert before the exception is logged.
			ready = (boolean) register.invoke(manager, adapter);
			if (!ready) throw new IllegalStateException("Container registration was rejected");
			FeedMePackages.LOGGER.info("FMP Construction Wand native container source registered");
		} catch (ReflectiveOperationException | LinkageError | RuntimeException incompatible) {
			ready = false;
			FeedMePackages.LOGGER.warn("FMP Construction Wand source disabled: native container API unavailable", incompatible);
		}
	}

	private static boolean active(Object actor, ItemStack container) {
		// Answers only on the server thread, for a ServerPlayer, with the feature enabled and a
		// non-empty container stack.
		if (!ready || !FmpConfig.constructionWandEnabled() || !(actor instanceof ServerPlayer player)
				|| !player.getServer().isSameThread() || container == null || container.isEmpty()) return false;
		AccessGate.Result access = AccessGate.resolve(player);
		// The container must be the very same stack object as the player's single access terminal;
		// an equal copy or several terminals do not match.
		return access.active() && access.terminals().size() == 1 && access.terminals().getFirst().stack() == container;
	}

	private static int available(Object actor, ItemStack material, ItemStack container) {
		if (material == null || material.isEmpty() || !active(actor, container)) return 0;
		// Reports zero when no transaction can be opened.
		return MaterialTransaction.open((ServerPlayer) actor).map(tx -> tx.cacheAvailable(material)).orElse(0);
	}

	private static int consume(Object actor, ItemStack material, ItemStack container, int requested) {
		// Returns how much of the request is still unmet, so every rejected case hands back the
		// full amount.
		if (requested <= 0 || material == null || material.isEmpty() || !active(actor, container)) return requested;
		MaterialTransaction tx = MaterialTransaction.open((ServerPlayer) actor).orElse(null);
		if (tx == null) return requested;
		int amount = Math.min(requested, tx.cacheAvailable(material));
		// For example, a request of 10 with 4 cached takes 4 and returns 6 once the commit
		// succeeds; if the take or the commit fails, 10 comes back.
		return amount > 0 && tx.takeCache(material, amount) && tx.commit() ? requested - amount : requested;
	}
}
