/*
 * Looks up classes and their methods in ASM tree form and scans method bodies for particular call
 * instructions, answering with counts or yes/no. Every query goes through the private method
 * lookup, which matches both name and descriptor, so overloads are told apart. A method that is
 * not there reads as zero calls or false rather than as an error. Only getClassNode uses the mixin
 * service; the other methods work on whatever ClassNode they are handed.
 */
package dev.dalreto.feedmepackages.mixin;

import java.io.IOException;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.service.MixinService;

/**
 * Reads target bytecode for the shape checks. It lives in the mixin package and pulls in no other
 * class of it, so it is loaded while the config is prepared.
 */
final class MixinBytecodeHelper {
    private MixinBytecodeHelper() {}

    /** The target as the other transformers leave it; absent classes throw ClassNotFoundException. */
    static ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return MixinService.getService().getBytecodeProvider().getClassNode(name);
    }

    /**
     * The name and the descriptor must both match, so a method with the same name but other
     * parameters does not count.
     */
    static boolean hasMethod(ClassNode type, String name, String desc) {
        return method(type, name, desc) != null;
    }

    /** Counts the calls to one owner, name and descriptor inside one method; an absent method has none. */
    static int calls(ClassNode type, String method, String methodDesc, String owner, String name, String desc) {
        MethodNode body = method(type, method, methodDesc);
        if (body == null) return 0;
        int count = 0;
        // Only MethodInsnNode instructions are counted, so field accesses, labels and
        // invokedynamic are passed over. Owner, name and descriptor must all match exactly; a call
        // with the right owner and name but another descriptor adds nothing.
        for (AbstractInsnNode insn : body.instructions) {
            if (insn instanceof MethodInsnNode call && call.owner.equals(owner)
                    && call.name.equals(name) && call.desc.equals(desc)) count++;
        }
        return count;
    }

    /** True when the method calls a Codec method of that name. */
    static boolean hasCodecCall(ClassNode type, String method, String methodDesc, String codecMethod) {
        MethodNode body = method(type, method, methodDesc);
        if (body == null) return false;
        // Unlike calls, the descriptor is not compared, so any overload of the named Codec method
        // matches, and the scan stops at the first hit.
        for (AbstractInsnNode insn : body.instructions) {
            if (insn instanceof MethodInsnNode call && call.name.equals(codecMethod)
                    && call.owner.equals("com/mojang/serialization/Codec")) return true;
        }
        return false;
    }

    /**
     * Linear scan over type.methods that returns the first method with that name and descriptor,
     * or null when there is none.
     */
    private static MethodNode method(ClassNode type, String name, String desc) {
        for (MethodNode method : type.methods) {
            if (method.name.equals(name) && method.desc.equals(desc)) return method;
        }
        return null;
    }
}
