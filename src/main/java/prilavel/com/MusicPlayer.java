/*
 * Plays one looping background track from a bundled resource through the MIDP media API. loadMusic
 * comes first: it frees any earlier player, creates a new one for the content type chosen by
 * Settings.musicType, realizes and prefetches it, and looks up its volume control. play and stop
 * then drive that player, and setVolume adjusts it. Errors are caught and end in releasePlayer,
 * which stops, closes and drops the player; playerUpdate does the same at end of media.
 */
package prilavel.com;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
        implements PlayerListener {

    private Player player;
    private VolumeControl volumeControl;

    public MusicPlayer(MBook book) {
        player = null;
        volumeControl = null;
    }

    public final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (final MediaException mediaexception) {
                mediaexception.printStackTrace();
            }
        }
    }

    public final void play() {
        try {
            final int state = player.getState();
            // CLOSED and UNREALIZED players are realized and REALIZED ones prefetched; start
            // itself completes any remaining preparation.
            if (state == Player.CLOSED) {
                player.realize();
            } else if (state == Player.UNREALIZED) {
                player.realize();
            } else if (state == Player.REALIZED) {
                player.prefetch();
            }
            player.start();
        } catch (final MediaException e) {
            // Any failure, including a null player when loadMusic has not run, releases the
            // player.
            releasePlayer();
        } catch (final SecurityException e) {
            releasePlayer();
        } catch (final Exception e) {
            releasePlayer();
        }
    }

    /**
     * player is set to null only if stop and close both succeed; an exception there leaves the
     * reference in place.
     */
    private void releasePlayer() {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
        } catch (final Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void playerUpdate(Player player, String s, Object obj) {
        // Only the end-of-media event releases the player; the volume control goes with it since
        // it belongs to that player.
        if (END_OF_MEDIA.compareTo(s) == 0) {
            System.out.println("end sound");
            releasePlayer();
            this.player = null;
            volumeControl = null;
        }
    }

    public final void setVolume(int i) {
        // Has no effect before loadMusic or after a release, when volumeControl is null.
        if (volumeControl != null) {
            volumeControl.setLevel(i);
        }
    }

    /**
     * Settings.musicType picks the content type; an unknown value passes an
     * empty type to createPlayer.
     */
    public final void loadMusic() {
        String contentType = "";
        final String resource = "/mth.da/mus";
        System.out.println(new StringBuffer().append(" Settings.musicType ").append(Settings.musicType).toString());
        switch (Settings.musicType) {
            case 1:
                contentType = "audio/x-wav";
                break;
            case 2:
                contentType = "audio/amr";
                break;
            case 3:
                contentType = "audio/midi";
                break;
            case 4:
                contentType = "audio/mpeg";
                break;
            default:
                break;
        }
        try {
            // Detaches this listener from the old player before that player is closed.
            if (player != null) {
                player.removePlayerListener(this);
            }
            releasePlayer();
            // The stream comes from the application's own resources via getResourceAsStream.
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), contentType);
            player.realize();
            player.prefetch();
            // A loop count of -1 repeats the track indefinitely.
            player.setLoopCount(-1);
            // The control may be absent, hence the null check; its starting level is
            // Settings.musicVolume.
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(Settings.musicVolume);
            }
        } catch (final IOException e) {
            releasePlayer();
        } catch (final MediaException mediaexception) {
            releasePlayer();
            mediaexception.printStackTrace();
        } catch (final SecurityException e) {
            releasePlayer();
        } catch (final Exception exception) {
            releasePlayer();
            System.out.println(exception.getMessage());
        }
    }
}
