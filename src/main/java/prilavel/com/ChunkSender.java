package prilavel.com;

/**
 * Splits the note text into chunks of 420 characters, or 960 in long mode, and sends each chunk
 * with its own SmsSender in turn.
 */
final class ChunkSender extends Thread
{
    private final NoteScreen host;
    
    public ChunkSender(final NoteScreen host) {
        this.host = host;
    }
    
    @Override
    public final void run() {
        final int n = NoteScreen.isLongMode(this.host) ? 960 : 420;
        String s = NoteScreen.textOf(this.host);
        final int length = s.length();
        // Rounds the chunk count up. For example, 1000 characters at 420 gives 3 chunks: 420, 420
        // and 160.
        int n2 = length / n;
        if (length % n != 0) {
            ++n2;
        }
        for (int i = 1; i <= n2 && NoteScreen.isRunning(this.host); ++i) {
            String substring;
            if (i == n2) {
                // The last chunk is what is left: length % n, or n when the length divides evenly.
                substring = s;
            }
            else {
                substring = s.substring(0, n);
                s = s.substring(n, s.length());
            }
            NoteScreen.setSmsSender(this.host, (SmsSender)null);
            NoteScreen.setSmsSender(this.host, new SmsSender(this.host, substring));
            synchronized (this) {
                NoteScreen.getSmsSender(this.host).start();
                try {
                    // Blocks until wake() is called, so only one chunk is ever in flight. The
                    // sender is started while the lock is held, so its wake() cannot come first.
                    this.wait();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    NoteScreen.getChunkSender(this.host).wake();
                    this.host.finish();
                }
            }
        }
        // Runs whether the loop finished or was stopped by isRunning turning false.
        NoteScreen.getChunkSender(this.host).wake();
        this.host.finish();
        if (NoteScreen.isLongMode(this.host)) {
            Settings.layoutType = 0;
            NoteScreen.getDisplay(this.host).setCurrent(NoteScreen.getDisplay(this.host).mainMenu);
        }
    }
    
    public final synchronized void wake() {
        this.notify();
    }
}
