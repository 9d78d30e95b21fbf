/*
 * Reads the MIDI resource named by the static resourcePath into memory and turns it into a
 * realized, prefetched Player kept in the static player field. loadAndRealize fetches the bytes
 * through readResource, using AdvMain.instance to locate the resource, then feeds them to Manager
 * as "audio/midi" and reports success as a boolean. resourcePath must be set before loadAndRealize
 * is called. All state is static, so every instance and caller shares one player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class MidiPlayer implements PlayerListener {
    private static String[] mimeTypes = {"audio/midi"};

    /**
     * Starts at -1; nothing in this class changes it.
     */
    static int playerStatus = -1;
    static String resourcePath;
    static Player player;

    static boolean loadAndRealize() {
        boolean isBad = false;     
        InputStream inputStream = null;
        byte[] data;
        // A missing or unreadable resource gives false before any Player is created.
        if ((data = readResource(resourcePath, AdvMain.instance)) == null) return false;

        try {
            Player player;

            inputStream = new ByteArrayInputStream(data);
            if ((player = Manager.createPlayer(inputStream, mimeTypes[0])) != null) {
                player.realize();
                player.prefetch();
                // The static field is set only after realize and prefetch both return, so a
                // failure leaves any earlier player in place.
                MidiPlayer.player = player;
            } else isBad = true;
            inputStream.close();
        }
        catch (IllegalArgumentException iae) {
            // Each catch only sets isBad, so any exception from creating, realizing or prefetching
            // ends in a false return.
            isBad = true;	  
            new StringBuffer().append(iae.getMessage()).append(" iae");
        }
        catch (MediaException me) {
            isBad = true;
            new StringBuffer().append(me.getMessage()).append(" me");
        }
        catch (IOException ioe) {
            isBad = true;
            new StringBuffer().append(ioe.getMessage()).append(" ioe");
        }
        catch (SecurityException se) {
            isBad = true;
            new StringBuffer().append(se.getMessage()).append(" se");
        }
        catch (Exception e) {
            isBad = true;
            new StringBuffer().append(e.getMessage()).append(" e");
        }
        if (isBad) return false;
        return true;
    }

    /**
     * Does nothing for any event.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {}

    /**
     * Copies the resource into memory one byte at a time. Returns null when the resource is
     * missing or a read throws IOException.
     */
    private static byte[] readResource(String path, MIDlet midlet) {
        // Class.getResourceAsStream resolves a path without a leading slash relative to that
        // class's package.
        InputStream in = midlet.getClass().getResourceAsStream(path);
        if (in == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream ();
        int b = 0;
        try {
            while ((b = in.read()) != -1) out.write(b);
        } catch (IOException ioe) {
            try {out.close();} catch (IOException ioe1) {}
            return null;
        }
        try {in.close();} catch (IOException ioe) {}
        // Copy the bytes out before closing, so the array returned holds everything read.
        byte[] bytes = out.toByteArray();
        try {out.close();} catch (IOException ioe) {}
        return bytes;
    }

}
