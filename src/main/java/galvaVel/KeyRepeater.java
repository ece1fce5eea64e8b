package galvaVel;

/**
 * Tracks press and hold state for up to 20 keys, using one slot and one bit mask per key.
 */
final class KeyRepeater {
	int limit;
	int threshold;
	boolean locked;
	KeyState[] keys = new KeyState[20];
	int[] masks = new int[20];
	
	/**
	 * On the first pressed tick, kind is set to 1. Each later held tick increments width, and once
	 * width exceeds limit (the 21st tick with limit 20), level becomes 1 for one tick, then again
	 * each time height exceeds threshold (every 6th tick with threshold 6). Releasing the key clears
	 * everything, including the lock.
	 */
	private void updateKey(KeyState s, int keyMask, int activeMask) {
		int bit;
		
		// A locked key stays ignored while held and unlocks only on release.
		if (((bit = toBit(keyMask)) & activeMask) != 0 && !s.visible) {
			if (s.width == 0 && s.level == 0 && s.height == 0) {
				s.kind = 1;
				s.level = 0;
				s.width = 1;
				s.height = 0;
			} else {
				s.level = 0;
				if (s.height == 0) {
					s.width++;
					s.kind = 0;
					if (this.limit < s.width) {
						s.level = 1;
						s.height = 1;
					}
				} else {
					s.height++;
					if (this.threshold < s.height) {
						s.level = 1;
						s.width = 0;
						s.height = 1;
					}
				}
			}
		} else if ((bit & activeMask) == 0) {
			s.kind = 0;
			s.level = 0;
			s.width = 0;
			s.height = 0;
			s.visible = false;
		}
	}
	
	// Maps a key code to its bit in the repeat mask; unknown codes give 0. A code with several
	// bits set gives the bits of each key.
	private static int toBit(int a_index) {
		int result = 0;
		switch (a_index) {
			case 1:
				result = 1;
				break;
			case 2:
				result = 2;
				break;
			case 4:
				result = 4;
				break;
			case 8:
				result = 8;
				break;
			case 16:
				result = 16;
				break;
			case 32:
				result = 32;
				break;
			case 64:
				result = 64;
				break;
			case 128:
				result = 128;
				break;
			case 256:
				result = 256;
				break;
			case 512:
				result = 512;
				break;
			// Key codes from 4096 upward are packed into lower bits. toIndex returns the log2 of
			// this result, for example 32768 maps to bit 2048 and slot 11.
			case 4096:
				result = 1024;
				break;
			case 8192:
				result = 4096;
				break;
			case 16384:
				result = 8192;
				break;
			case 32768:
				result = 2048;
				break;
			case 65536:
				result = 16384;
				break;
			case 131072:
				result = 32768;
				break;
			case 262144:
				result = 65536;
				break;
			default:
				for (int k = a_index; (a_index & (a_index - 1)) != 0 && k != 0; k &= k - 1) result |= toBit(k & -k);
				break;
		}
		return result;
	}
	
	// Maps a key code to its slot in keys; unknown codes give 0.
	private static int toIndex(int a_index) {
	  	int idx = 0;
		switch (a_index) {
			case 1:
				idx = 0;
				break;
			case 2:
				idx = 1;
				break;
			case 4:
				idx = 2;
				break;
			case 8:
				idx = 3;
				break;
			case 16:
				idx = 4;
				break;
			case 32:
				idx = 5;
				break;
			case 64:
				idx = 6;
				break;
			case 128:
				idx = 7;
				break;
			case 256:
				idx = 8;
				break;
			case 512:
				idx = 9;
				break;
			case 4096:
				idx = 10;
				break;
			case 8192:
				idx = 12;
				break;
			case 16384:
				idx = 13;
				break;
			case 32768:
				idx = 11;
				break;
			case 65536:
				idx = 14;
				break;
			case 131072:
				idx = 15;
				break;
			case 262144:
				idx = 16;
				break;
			default:
				break;
		}
		return idx;
	}
	
	KeyRepeater() {
		reset();
	}
	
	final void reset() {
		for (int i = 0; i < 20; i++) {
			this.keys[i] = new KeyState();
			this.keys[i].kind = 0;
			this.keys[i].level = 0;
			this.keys[i].visible = false;
			this.keys[i].width = 0;
			this.keys[i].height = 0;
			this.masks[i] = 1 << i;
		}
		this.threshold = 6;
		this.limit = 20;
		this.locked = false;
	}
	
	/**
	 * Keys held at this point are ignored until they are released.
	 */
	final void lockAll() {
		for (int i = 0; i < 20; i++) {
			this.keys[i].visible = true;
		}
	}
	
	final void tick(int keysPressed) {
		if (this.locked) return;
		for (int i = 0; i < 20; i++) {
			updateKey(this.keys[i], keysPressed, this.masks[i]);
		}
	}
	
	/**
	 * Returns true on the tick of the first press. With allowHeld it also returns true once the
	 * key has been held past limit, and then at each repeat.
	 */
	final boolean isPressed(int key, boolean allowHeld) {
	  	int idx = 0;
		boolean result = false;
		idx = toIndex(key);
		if (1 == this.keys[idx].kind || (1 == this.keys[idx].level && allowHeld)) {
			result = true;
		}
		return result;
	}
}
