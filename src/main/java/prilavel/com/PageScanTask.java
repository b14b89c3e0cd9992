/*
 * Scans a BookView's page range on a timer thread and collects page numbers whose text matches the
 * search keys. run resets the collected matches, moves the view to a page and calls scan. scan
 * opens the book's data reader, tests each page with the view's search engine, pushes full result
 * rows to the list and updates a progress bar. It then closes the reader and calls finish, which
 * builds the final result grid and shows a summary message. Every piece of view state is reached
 * through BookView's static accessors.
 */
package prilavel.com;

import java.util.TimerTask;
import java.util.Vector;

final class PageScanTask extends TimerTask {

    private final BookView view;
    /**
     * Matching page numbers as Integer objects, in page order; null until run starts.
     */
    private Vector matches;
    /**
     * Visible row count taken at start. Once more full rows than this exist, the list is no longer
     * rebuilt during the scan.
     */
    private short limit;

    public PageScanTask(BookView view) {
        this.view = view;
        matches = null;
    }

    public final void run() {
        matches = new Vector();
        limit = BookView.getResultList(view).getVisibleCount();
        BookView.setPage(view, BookView.findPage(view, BookView.getStartPage(view)));
        scan();
    }

    private void scan() {

        short currentPage = BookView.getFirstIndex(view);
        short lastPage = BookView.getLastIndex(view);

        // Fixed glyph bytes shown as message type 1 while the scan runs.
        byte[] progressText = new byte[]{10, 12, -33, 54, 1, 108, -33, 8, 66, 6, 47, 27, -51, -51, -51};



        BookView.showMessage(view, (byte) 1, progressText);
        BookView.clearResults(view);
        BookView.getResultList(view).setAutoScrollEnabled(false);
        BookView.setState(view, (byte) 1);
        BookView.setFlag(view, (byte) 1);
        BookView.setProgressBar(view, new PopupPanel(BookView.getBook(view)));
        // Width is the scroll list's bounds[2] minus 20, height 10. With 220 and a 240-wide screen
        // the bar is 200 wide at x = 20, 30 below mid-height.
        BookView.getProgressBar(view).setSize((short) (BookView.getScrollList(view).getBounds()[2] - 20), (short) 10);
        BookView.getProgressBar(view).setPosition((short) ((Settings.screenWidth - BookView.getProgressBar(view).getWidth()) / 2), (short) (Settings.screenHeight / 2 + 30));
        // Opened once for the whole scan and closed after the loop.
        BookView.getBook(view).dataReader.open();

        // The last page is included. Clearing the searching flag elsewhere stops the loop after
        // the current page, and finish still runs.
        while (BookView.isSearching(view) && currentPage <= lastPage) {


            byte[] pageData = BookView.getBook(view).dataReader.readPage(currentPage);
            // Modes 0 and 2 need any key to match, other modes need all keys
            boolean pageMatches = (BookView.getMode(view) != 0 && BookView.getMode(view) != 2);

            // Each key in turn becomes the engine's pattern over the whole page; find returns -1
            // when the key is absent.
            for (int i = 0; i < BookView.getKeys(view).length; i++) {
                BookView.getSearchEngine(view).setPattern(BookView.getKeys(view)[i]);
                BookView.getSearchEngine(view).setText(pageData, 0, pageData.length);
                BookView.getSearchEngine(view).resetToMark();

                short result = (short) BookView.getSearchEngine(view).find();
                if ((BookView.getMode(view) == 0 || BookView.getMode(view) == 2) && result != -1) {
                    pageMatches = true;
                    break;
                }
                if (BookView.getMode(view) == 1 && result == -1) {
                    pageMatches = false;
                    break;
                }
            }

            if (pageMatches) {
                matches.addElement(new Integer(currentPage));
                // Only full rows count: with a page size of 3, seven matches make 2 rows, and the
                // seventh waits for more matches.
                int count = matches.size() / BookView.getPageSize(view);
                if (count <= limit) {
                    fillResults();
                    BookView.getResultList(view).setIndexedItems(BookView.getResultArray(view));
                    BookView.refreshView(view);

                }
            }

            // Progress is a percentage: page 50 of 200 shows 25. A last page of 0 shows 100.
            byte percent = (byte) (lastPage == 0 ? 100 : currentPage * 100 / lastPage);
            BookView.getProgressBar(view).setProgress(percent);
            view.repaint();
            view.serviceRepaints();
            currentPage++;
        }

        BookView.getBook(view).dataReader.close();

        finish();


    }

    /**
     * Rebuilds the result grid as count rows by getColumns columns. Each cell takes match r *
     * pageSize + c: with a page size of 3, row 1, column 2 takes match 5.
     */
    private void fillResults() {
        int count = matches.size() / BookView.getPageSize(view);
        BookView.setResults(view, new int[count][BookView.getColumns(view)]);
        for (int r = 0; r < count; r++) {

            for (int c = 0; c < BookView.getColumns(view); c++) {
                BookView.getResultArray(view)[r][c] = ((Integer) matches.elementAt(r * BookView.getPageSize(view) + c)).intValue();
            }
        }
    }

    private void finish() {
        // Partial rows are dropped here too, so the count below is rows, not pages.
        int count = matches.size() / BookView.getPageSize(view);



        // Searching is cleared and the progress bar removed before relayout, so the view lays out
        // without the bar.
        BookView.setSearching(view, false);
        BookView.setProgressBar(view, null);
        view.layoutView();
        fillResults();
        BookView.getResultList(view).setAutoScrollEnabled(true);
        BookView.getResultList(view).setIndexedItems(BookView.getResultArray(view));
        BookView.refreshView(view);

        BookView.getResultList(view).resetScroll();
        view.serviceRepaints();
        if (count > 0) {

            // With results, message type 2 is built from these fixed glyphs around the row count;
            // otherwise the fixed message type 3 is shown.
            byte[] foundHead = new byte[]{5, 88, 11, 0, 10, -33, -33};

            byte[] foundTail = new byte[]{-33, -33, 21, 27, 12, 10, -33, 32, 1, 18, 41, -33, 106, 13, 10, 32, 11};
            // The middle of the message is count written as digit glyphs, placed between the fixed
            // leading and trailing parts.
            byte[] countGlyphs = ImageUtil.toDigitGlyphs(count);
            // Total length is 7 + 17 plus one byte per count glyph.
            byte[] message = new byte[(foundHead.length + foundTail.length) + countGlyphs.length];
            System.arraycopy(foundHead, 0, message, 0, foundHead.length);
            System.arraycopy(countGlyphs, 0, message, foundHead.length, countGlyphs.length);
            System.arraycopy(foundTail, 0, message, foundHead.length + countGlyphs.length, foundTail.length);
            BookView.showMessage(view, (byte) 2, message);
        } else {
            byte[] message = new byte[]{29, 33, 49, -33, 21, 27, 12, 10, 30, -33, 3, 33, 11, 0, -33, 24, 107, 13, 10, 32, 11, -51};
            BookView.showMessage(view, (byte) 3, message);
        }
    }

    /**
     * Lets other classes end the scan early. matches must already be non-null, so call this only
     * after run has begun.
     */
    static void runFinish(PageScanTask scanner) {
        scanner.finish();
    }
}
