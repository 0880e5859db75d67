/*
 * Decides at startup, by reading a native class's bytecode through the Mixin service, whether
 * methods that a maid-source mixin relies on still have the expected shape. The mixin name's
 * suffix picks the check: the meal and bow checks count specific calls inside named methods, and
 * every other name only checks that two methods exist on two other classes. A mismatch logs a
 * warning and returns false.
 */
package dev.dalreto.feedmepackages.mixin;

import com.mojang.logging.LogUtils;

import java.io.IOException;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.service.MixinService;

/** Startup compatibility guard for native TLM code shared by several maid-source mixins. */
final class MaidConsumptionPorts {
  private static final String ROOT = "com.github.tartaricacid.touhoulittlemaid.";
  private static final String MAID = "Lcom/github/tartaricacid/touhoulittlemaid/entity/passive/EntityMaid;";
  private static final String STACK = "Lnet/minecraft/world/item/ItemStack;";
  private static final String INVENTORY = "Lnet/neoforged/neoforge/items/wrapper/CombinedInvWrapper;";

  private MaidConsumptionPorts() {}

  /**
   * The target class is loaded before any branch, so a missing target returns false even when the
   * fallback check ignores it.
   */
  static boolean inspect(String target, String mixin) {
    try {
      var provider = MixinService.getService().getBytecodeProvider();
      var node = provider.getClassNode(target);
      boolean ready;
      if (mixin.endsWith("MaidMealSourcesMixin")) {
        var start = method(node, "start", "(Lnet/minecraft/server/level/ServerLevel;" + MAID + "J)V");
        // Each call must appear exactly once, so a count of zero or two both fail.
        ready = calls(start, "getAvailableBackpackInv", "()" + INVENTORY) == 1
            && calls(start, "extractItem", "(IIZ)" + STACK) == 1
            && calls(start, "findStackSlot", "(Lnet/neoforged/neoforge/items/IItemHandler;Ljava/util/function/Predicate;)I") == 1;
      } else if (mixin.endsWith("MaidBowSourcesMixin")) {
        // A missing method comes back as null, and calls counts it as zero, so the result is false
        // rather than an exception.
        var arrow = method(node, "getArrow", "(" + MAID + "F)Lnet/minecraft/world/entity/projectile/AbstractArrow;");
        var find = method(node, "findArrow", "(" + MAID + ")I");
        ready = calls(arrow, "getAvailableInv", "(Z)" + INVENTORY) == 1
            && calls(arrow, "setStackInSlot", "(ILnet/minecraft/world/item/ItemStack;)V") == 1
            && calls(find, "getAvailableInv", "(Z)" + INVENTORY) == 1
            && calls(find, "findStackSlot", "(Lnet/neoforged/neoforge/items/IItemHandler;Ljava/util/function/Predicate;)I") == 1;
      } else {
        // Fallback for any other mixin name: both methods only have to exist, whatever their
        // bodies do.
        var maid = provider.getClassNode(ROOT + "entity.passive.EntityMaid");
        var crossbow = provider.getClassNode(ROOT + "entity.task.TaskCrossBowAttack");
        ready = method(maid, "getProjectile", "(" + STACK + ")" + STACK) != null
            && method(crossbow, "hasArrow", "(" + MAID + ")Z") != null;
      }
      if (!ready) {
        LogUtils.getLogger().warn("FMP maid consumption source disabled for {}: native method shape changed", target);
      }
      return ready;
    } catch (ClassNotFoundException absent) {
      return false;
    } catch (IOException unreadable) {
      LogUtils.getLogger().warn("FMP maid consumption source disabled for {}: cannot inspect native class", target, unreadable);
      return false;
    }
  }

  /**
   * Both name and descriptor must match, so overloads with other signatures are skipped; returns
   * null when nothing matches.
   */
  private static MethodNode method(ClassNode node, String name, String descriptor) {
    return node.methods.stream()
        .filter(m -> m.name.equals(name) && m.desc.equals(descriptor))
        .findFirst()
        .orElse(null);
  }

  /**
   * The owner of each call is not checked, so same-named calls on any class count; a null method
   * counts as zero.
   */
  private static long calls(MethodNode method, String name, String descriptor) {
    if (method == null) return 0;
    long count = 0;
    for (var instruction : method.instructions) {
      if (instruction instanceof MethodInsnNode invoke
          && invoke.name.equals(name)
          && invoke.desc.equals(descriptor)) count++;
    }
    return count;
  }
}
