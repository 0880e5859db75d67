// Stand-in for Minecraft's ParticleOptions (not served here): what a particle is and how it looks.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
