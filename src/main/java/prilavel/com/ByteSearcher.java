package prilavel.com;

/**
 * Searches a byte text for a pattern while ignoring bytes from -23 to -11 in the text. Other bytes
 * from 0 to 118 are compared through charMap, so different codes can match each other.
 */
public final class ByteSearcher {
	private byte[] text = null, pattern = null;
	private int patternLength;
	// Chars to special chars mapping
	private byte[] charMap = {0, 0, 35, 38, 4, 4, 4, 7, 7, 56, 10, 10, 12, 12,
			65, 65, 67, 82, 93, 108, 20, 20, 20, 23, 23, 23, 26, 26, 28, 28, 30,
			30, 30, 30, 34, 35, 35, 35, 38, 38, 38, 4, 42, 42, 42, 42, 7, 7, 48,
			48, 48, 48, 52, 52, 52, 52, 56, 56, 56, 59, 59, 61, 61, 63, 63, 65,
			65, 67, 67, 67, 70, 70, 70, 70, 74, 74, 74, 74, 78, 78, 78, 78, 82,
			82, 82, 85, 85, 85, 85, 89, 89, 89, 89, 93, 93, 93, 96, 96, 96, 96,
			100, 100, 100, 100, 104, 104, 104, 104, 108, 108, 108, 20, 23, 28,
			28, 115, 116, 116, 116};
	private int markStart;
	private int end;
	private int searchPos = 0;

	// Find next occurrence of pattern in text
	public final int find() {
		// Store variables as local to prevent slow lookups in loop
		int end = this.end;
		int searchPos = this.searchPos;

		if (text != null && pattern != null &&
				text.length != 0 && pattern.length != 0) {
			// The last start tried is end minus the pattern length; later starts cannot fit the
			// whole pattern.
			for (int textIndex = searchPos; textIndex < end - patternLength + 1; textIndex++) {
				// Do not start a match on a diacritic
				if (text[textIndex] < -23 || text[textIndex] > -11) {
					// Compare one non-diacritic char at a time
					boolean matched = true;
					int patternIndex = 0;
					for (int cursor = textIndex; cursor < end
							&& patternIndex < pattern.length; cursor++, patternIndex++) {
						// Skip diacritics in text
						while (cursor < end && text[cursor] >= -23
								&& text[cursor] <= -11) {
							if (++cursor >= end) {
								cursor--;
								break;
							}
						}
						// Compare mapped chars instead of original
						if (normalize(text[cursor]) != normalize(pattern[patternIndex])) {
							matched = false;
							break;
						}
					}

					// Match only if the whole pattern was compared
					if (matched &&
							patternIndex == pattern.length) {
						// Continue the next search after this match
						this.searchPos = textIndex + patternLength;

						// Return start index of the match
						return textIndex;
					}
				}
			}
		}

		return -1;
	}

	public final void setPattern(byte[] data) {
		this.pattern = data;
		patternLength = pattern.length;
	}

	/**
	 * The start argument is not used; the mark is reset to 0 and searchPos is left as it was, so
	 * callers use resetToMark to search from the beginning.
	 */
	public final void setText(byte[] data, int start, int end) {
		this.text = data;
		this.markStart = 0;
		this.end = end;
	}

	public final void resetToMark() {
		this.searchPos = this.markStart;
	}

	// Return special char allowing chars to be fuzzy-matched
	private byte normalize(byte b) {
		// Bytes outside 0 to 118 are compared unchanged.
		if (b < 119 && b >= 0) { // Make sure it can be mapped
			// Map character
			return this.charMap[b];
		}
		return b;
	}
}
