/*
 * Stores reminders as a page and an int position in two parallel arrays sorted by page, then by
 * position. insert binary searches on the pair and adds only a new pair, so one page may appear
 * several times with different positions, while contains searches on page alone. remove works by
 * array position, matching the index callers take from getPages and getValues. Both arrays start
 * as null and are set by loadPages and loadValues, which give empty arrays for null input, so
 * loading must run before count, insert or remove.
 */
package prilavel.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ReminderList {
	private short[] pages;
	private int[] values;

	private int foundIndex; // Last returned index

	public ReminderList(MBook book) {}

	public final boolean insert(short page, int position) {
		boolean r;
		short[] oldPages;
		short[] newPages;
		int[] oldValues;
		int[] newValues;

		// Search page and position within reminder
		short[] p = pages;
		int[] v = values;
		int start = 0;
		int end = pages.length - 1;
		int result = 0;

		if (p != null && p.length != 0) {
			while (true) {
				if (start > end) {
					// Not found: return the insertion point
					foundIndex = start;
					result = start;
					break;
				}

				int mid = (start + end) / 2;
				// A hit needs both the page and the position to match.
				if (page == p[mid] && position == v[mid]) {
					// Found: return -1
					foundIndex = mid;
					result = -1;
					break;
				}

				// Example with (3,10), (3,40), (5,0), inserting (3,20): mid 1 has a larger
				// position so end=0; mid 0 is smaller so start=1; insertion at slot 1.
				if (page < p[mid] || page == p[mid] && position < v[mid]) {
					end = mid - 1;
				} else {
					start = mid + 1;
				}
			}
		}

		// result stays 0 for an empty list, so the first entry goes in at slot 0.
		if (result != -1) {
			// Page not found, insert
			oldPages = pages;
			newPages = new short[oldPages.length + 1];
			try {
				System.arraycopy(oldPages, 0, newPages, 0, result);
				System.arraycopy(oldPages, result, newPages,
						result + 1, oldPages.length - result);
				newPages[result] = page;
				pages = newPages;
			} catch (Exception e) {
				e.printStackTrace();
			}

			oldValues = values;
			newValues = new int[oldValues.length + 1];
			try {
				System.arraycopy(oldValues, 0, newValues, 0, result);
				System.arraycopy(oldValues, result, newValues,
						result + 1, oldValues.length - result);
				newValues[result] = position;
				values = newValues;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// true means added; false means that exact pair was already stored.
			r = true;
		} else {
			r = false;
		}
		return r;
	}

	/**
	 * The same slot is cut from both arrays so pages and values stay aligned.
	 */
	public final void remove(short index) {
		short[] oldPages;
		short[] newPages;
		int[] oldValues;
		int[] newValues;
		short size;
		if ((size = (short) pages.length) != 0) {
			oldPages = pages;
			newPages = new short[size - 1];
			try {
				System.arraycopy(oldPages, 0, newPages, 0, index);
				System.arraycopy(oldPages, index + 1, newPages, index, size
						- index - 1);
				pages = newPages;
			} catch (Exception e) {
				e.printStackTrace();
			}

			oldValues = values;
			newValues = new int[oldValues.length - 1];
			try {
				System.arraycopy(oldValues, 0, newValues, 0, index);
				System.arraycopy(oldValues, index + 1, newValues, index,
						oldValues.length - index - 1);
				values = newValues;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Page search: true when the page is present
	public final boolean contains(short page) {
		short[] p;
		int start = 0, end = (short) (p = pages).length - 1;
		int result = 0;

		if (p != null && p.length != 0) {
			while (true) {
				if (start > end) {
					// Not found: return the insertion point
					foundIndex = start;
					result = start;
					break;
				}

				int mid = (start + end) / 2;
				// Only the page is compared; with repeated pages the search stops at whichever
				// match it reaches first.
				if (page == p[mid]) {
					// Found: return -1
					foundIndex = mid;
					result = -1;
					break;
				}

				if (page < p[mid]) {
					end = mid - 1;
				} else {
					start = mid + 1;
				}
			}
		}

		return result == -1;
	}

	public final byte[] savePages() {
		short size = (short) pages.length;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(byteArrayOutputStream);
		try {
			// The count is written as an int, then each page as a short.
			output.writeInt(size);
			for (int i = 0; i < size; i++) {
				output.writeShort(pages[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Returns the field itself; insert and remove replace the field with a new array, so a held
	 * reference won't show later changes.
	 */
	public final short[] getPages() {
		return pages;
	}

	public final byte[] saveValues() {
		int size = values.length;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(byteArrayOutputStream);
		try {
			output.writeInt(size);
			for (int i = 0; i < size; i++) {
				// Positions are written as full ints, unlike pages.
				output.writeInt(values[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return byteArrayOutputStream.toByteArray();
	}

	public final int[] getValues() {
		return values;
	}

	public final void loadPages(byte[] input) {
		short[] newPages;
		if (input != null) {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					input);
			DataInputStream dataInputStream = new DataInputStream(
					byteArrayInputStream);
			try {
				int size = dataInputStream.readInt();

				newPages = new short[size];
				for (int i = 0; i < size; i++) {
					newPages[i] = dataInputStream.readShort();
				}
				// The field is replaced only after the whole list is read, so failed input keeps
				// the previous pages.
				pages = newPages;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			pages = new short[0];
		}
	}

	public final void loadValues(byte[] input) {
		int[] newValues;
		if (input != null) {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					input);
			DataInputStream dataInputStream = new DataInputStream(
					byteArrayInputStream);
			try {
				int size = dataInputStream.readInt();

				newValues = new int[size];
				for (int i = 0; i < size; i++) {
					newValues[i] = dataInputStream.readInt();
				}
				// Same rule as loadPages: values change only on a complete read.
				values = newValues;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			values = new int[0];
		}
	}

	public final short count() {
		return (short) pages.length;
	}
}
