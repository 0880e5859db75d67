/*
 * Converts between three strings and the marker that ties a Phantom task to a maid: task ID, maid
 * ID and direction. encode emits the strings in the order decode takes them.
 */
package dev.dalreto.feedmepackages.compat.maid.phantom.v102;

import java.util.Locale;
import java.util.UUID;

public final class PhantomMaidTaskMarker {

	public static final String KEY_TASK = "fmp_phantom_task";
	public static final String KEY_MAID = "fmp_phantom_maid";
	public static final String KEY_DIRECTION = "fmp_phantom_direction";

	private PhantomMaidTaskMarker() {
	}

	public enum State {
		NATIVE,
		MARKED,
		CORRUPT
	}

	public enum Direction {
		OUTBOUND,
		RETURN
	}

	public record Decoded(State state, UUID taskId, UUID maidId, Direction direction) {
		public boolean marked() {
			return state == State.MARKED;
		}

		public boolean outbound() {
			return state == State.MARKED && direction == Direction.OUTBOUND;
		}
	}

	/**
	 * All three blank or null gives NATIVE, and some but not all present gives CORRUPT. Otherwise
	 * the values are trimmed and the direction is matched case-insensitively, so " return "
	 * decodes to RETURN. A bad UUID or an unknown direction makes fromString or valueOf throw
	 * IllegalArgumentException, which is returned as CORRUPT.
	 */
	public static Decoded decode(String taskText, String maidText, String directionText) {
		boolean anyPresent = present(taskText) || present(maidText) || present(directionText);
		if (!anyPresent)
			return new Decoded(State.NATIVE, null, null, null);
		if (!present(taskText) || !present(maidText) || !present(directionText))
			return new Decoded(State.CORRUPT, null, null, null);
		try {
			UUID task = UUID.fromString(taskText.trim());
			UUID maid = UUID.fromString(maidText.trim());
			Direction direction = Direction.valueOf(directionText.trim().toUpperCase(Locale.ROOT));
			return new Decoded(State.MARKED, task, maid, direction);
		} catch (IllegalArgumentException corrupt) {
			return new Decoded(State.CORRUPT, null, null, null);
		}
	}

	public static String[] encode(UUID task, UUID maid, Direction direction) {
		if (task == null || maid == null || direction == null)
			throw new IllegalArgumentException("Incomplete marker");
		return new String[] { task.toString(), maid.toString(), direction.name() };
	}

	/**
	 * True for CORRUPT as well as MARKED, so any trace of a marker claims the task.
	 */
	public static boolean ours(Decoded decoded) {
		return decoded.state() != State.NATIVE;
	}

	private static boolean present(String text) {
		return text != null && !text.isBlank();
	}
}
