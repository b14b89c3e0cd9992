/*
 * Keeps a set of page numbers in ascending order, each with a start and end stored in a second
 * array at twice its index and the slot after. A binary search returns -1 on a hit and otherwise
 * the sorted insertion slot, and leaves the slot in foundIndex, which contains, remove and
 * getRange read right after calling it. Each change replaces both arrays with copies one entry
 * (two ints) longer or shorter. Each array is saved as an int count followed by its entries.
 */
package prilavel.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PageSelection {
	private short[] pages = new short[0];
	/**
	 * Always twice as long as pages: start at 2*i, end at 2*i+1 for page i.
	 */
	private int[] ranges = new int[0];
	private int foundIndex;

	/**
	 * The book argument is not kept.
	 */
	public PageSelection(MBook book) {
	}

	/**
	 * Adds the page with its start and end only when it is not already present; insertionPoint
	 * returns -1 for a page it finds and otherwise the sorted insertion point, so pages stays
	 * ascending.
	 */
	public final void insert(short page, int start, int end) {
		int index;
		if ((index = insertionPoint(page)) != -1) {
			// Insert page
			short[] oldPages = pages;
			// An empty array makes insertionPoint return 0, so the first page goes in at slot 0.
			short[] newPages = new short[oldPages.length + 1];
			try {
				System.arraycopy(oldPages, 0, newPages, 0, index);
				System.arraycopy(oldPages, index, newPages, index + 1, oldPages.length - index);
				newPages[index] = page;
				pages = newPages;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Insert start end
			int[] oldRanges = ranges;
			int[] newRanges = new int[oldRanges.length + 2];
			try {
				// Two ints per page, so page slot 3 maps to range slots 6 and 7.
				index <<= 1;
				System.arraycopy(oldRanges, 0, newRanges, 0, index);
				System.arraycopy(oldRanges, index, newRanges, index + 2, oldRanges.length - index);
				newRanges[index] = start;
				newRanges[index + 1] = end;
				ranges = newRanges;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Acts only when the page is present; foundIndex holds its slot from the search inside
	 * contains.
	 */
	public final void remove(short page) {
		if (contains(page)) {
			int index = foundIndex;
			int size;
			// contains is true only for a non-empty array, so this test always passes here.
			if ((size = pages.length) != 0) {
				// Remove page
				short[] oldPages = pages;
				short[] newPages = new short[size - 1];
				try {
					System.arraycopy(oldPages, 0, newPages, 0, index);
					// Example: size 4, index 1 moves entries 2..3 down to 1..2.
					System.arraycopy(oldPages, index + 1, newPages, index, size - index - 1);
					pages = newPages;
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Remove start end
				int[] oldRanges = ranges;
				int[] newRanges = new int[oldRanges.length - 2];
				try {
					index <<= 1;
					System.arraycopy(oldRanges, 0, newRanges, 0, index);
					System.arraycopy(oldRanges, index + 2, newRanges, index, oldRanges.length - index - 2);
					ranges = newRanges;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public final boolean contains(short page) {
		// Also updates foundIndex as a side effect, which remove and getRange rely on.
		return insertionPoint(page) == -1;
	}

	public final byte[] savePages() {
		// Save pages
		int size = pages.length;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			dataOutputStream.writeInt(size);
			for (int index = 0; index < size; ++index) {
				dataOutputStream.writeShort(pages[index]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return byteArrayOutputStream.toByteArray();
	}

	public final byte[] saveRanges() {
		// Save ranges
		int size = ranges.length;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			// The count written is ranges.length, twice the page count, and loadRanges reads
			// entries back with readShort.
			dataOutputStream.writeInt(size);
			for (int index = 0; index < size; ++index) {
				dataOutputStream.writeShort(ranges[index]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return byteArrayOutputStream.toByteArray();
	}

	public final void loadPages(byte[] data) {
		if (data == null) {
			pages = new short[0];
		} else {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			try {
				// The stored count sizes the new array, and the field is swapped only after every
				// entry is read, so a short input keeps the old array.
				int size = dataInputStream.readInt();

				short[] newPages = new short[size];
				for (int index = 0; index < size; ++index) {
					newPages[index] = dataInputStream.readShort();
				}
				pages = newPages;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void loadRanges(byte[] data) {
		if (data == null) {
			ranges = new int[0];
		} else {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			try {
				int size = dataInputStream.readInt();

				int[] newRanges = new int[size];
				for (int index = 0; index < size; ++index) {
					newRanges[index] = dataInputStream.readShort();
				}
				ranges = newRanges;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final int[] getRange(short page) {
		// Returned unchanged as -1, -1 when the page is absent.
		int[] result = new int[]{-1, -1};

		if (contains(page)) {
			int index = foundIndex;
			// Each page owns two entries (start, end) in ranges
			result[0] = ranges[index << 1];
			result[1] = ranges[(index << 1) + 1];
		}

		return result;
	}

	// Binary search
	private int insertionPoint(short value) {
		short[] array = pages;
		int size = pages.length;
		int result = 0;
		int i = 0;
		int j = size - 1;

		if (array != null && array.length != 0) {
			while (true) {
				if (i > j) {
					foundIndex = i;
					result = i;
					break;
				}

				int mid = (i + j) / 2;
				if (value == array[mid]) {
					foundIndex = mid;
					result = -1;
					break;
				}

				if (value < array[mid]) {
					j = mid - 1;
				} else {
					i = mid + 1;
				}
			}
		}

		return result;
	}
}
