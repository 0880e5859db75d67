/*
 * Keeps one task's maid marker in a private NBT compound stored under a single key of the task's
 * saved tag. remember writes the marker, and marker reads it back checked against the task's ID.
 */
package dev.dalreto.feedmepackages.compat.maid.phantom.v102;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class PhantomMaidTaskState {

	public static final String KEY = "fmp_maid_task";
	private CompoundTag data = new CompoundTag();

	public void remember(UUID task, UUID maid, PhantomMaidTaskMarker.Direction direction) {
		String[] marker = PhantomMaidTaskMarker.encode(task, maid, direction);
		data.putString(PhantomMaidTaskMarker.KEY_TASK, marker[0]);
		data.putString(PhantomMaidTaskMarker.KEY_MAID, marker[1]);
		data.putString(PhantomMaidTaskMarker.KEY_DIRECTION, marker[2]);
	}

	public PhantomMaidTaskMarker.Decoded marker(UUID expectedTask) {
		PhantomMaidTaskMarker.Decoded marker = PhantomMaidTaskMarker.decode(
				data.getString(PhantomMaidTaskMarker.KEY_TASK),
				data.getString(PhantomMaidTaskMarker.KEY_MAID),
				data.getString(PhantomMaidTaskMarker.KEY_DIRECTION));
		// Reports CORRUPT when read found a non-compound value under the key, or when a valid
		// marker names a different task than expectedTask.
		return data.getBoolean("malformed")
				|| (marker.marked() && !marker.taskId().equals(expectedTask))
				? new PhantomMaidTaskMarker.Decoded(PhantomMaidTaskMarker.State.CORRUPT, null, null, null)
				: marker;
	}

	public void write(CompoundTag tag) {
		// An empty state writes nothing, so after clear the key is left out of the saved tag.
		if (!data.isEmpty())
			tag.put(KEY, data.copy());
	}

	public void read(CompoundTag tag) {
		data = tag.contains(KEY, Tag.TAG_COMPOUND)
				? tag.getCompound(KEY).copy()
				: new CompoundTag();
		if (tag.contains(KEY) && !tag.contains(KEY, Tag.TAG_COMPOUND))
			data.putBoolean("malformed", true);
	}

	public void clear() {
		data = new CompoundTag();
	}
}
