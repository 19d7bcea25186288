/*
 * Loads three MIDI resources into MMAPI players and plays one at a time, with currentTrack as the
 * index of the active one. loadTracks must run before playTrack or stop, because both index into
 * players. playTrack does nothing while GameManager.soundOn is false, loops every track except
 * TRACK_0 without end, and restarts the current track in place when needsPrefetch is 0.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class Music
{
  public static int STARGATE = 0;
  public static int THEME = 1;
  public static int TRACK_0= 2;
  static int trackCount = 3;
  static int maxSlots = 4;

 
  public static Player[] players = null;
  public static Player[] fallbackPlayers = null;
  public static boolean loaded = false;
  public static boolean vibrationEnabled = false;
  public static String[] trackFiles = { "/stargate.mid", "/theme.mid", "/0.mid" };

  public static int needsPrefetch = 0;
  public static int currentTrack = -1;

  public static int spareCounter = 0;


  
  /**
   * A failure stops the loop, so that entry and all later ones stay null. A missing resource makes
   * readResource return null, and the ByteArrayInputStream constructor then throws, which the
   * catch handles.
   */
  public static final void loadTracks()
  {
	players = new Player[trackCount];
    int i = 0;
    try {
      for (i = 0; i < trackCount; ++i) {
        
    	InputStream stream = new ByteArrayInputStream(readResource(trackFiles[i]));
        players[i] = Manager.createPlayer(stream, "audio/midi");
      }
    }
    catch (Exception e) {
      System.out.println("midi loading fail!"); }
  }
  
  /**
   * Reads the whole resource into memory in 1 KB chunks. Returns null if the resource is missing
   * or a read fails.
   */
  public static final byte[] readResource(String fileName)
  {
    byte[] data = null;
    InputStream instream = Thread.currentThread().getClass().getResourceAsStream(fileName);
    if (instream != null)
      try {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int len = 0;
        while ((len = instream.read(buffer)) > 0)
        {
          bytes.write(buffer, 0, len);
        }
        data = bytes.toByteArray();
        bytes.close();
      }
      catch (IOException err) {
        System.out.println("fail readResource");
        err.printStackTrace();
      }
      finally {
        try {
          instream.close();
        }
        catch (IOException err) {
        }
      }
    return data;
  }

  public static final void stop()
  {
    // Stop errors are ignored, and currentTrack keeps its value.
    if (currentTrack != -1)
      try {
        players[currentTrack].stop();
      }
      catch (MediaException e)
      {
      }
  }

  public static final void playTrack(int track)
  {
    if (!GameManager.soundOn) return;

    int loopCount = 1;
	// A loop count of -1 repeats the track without end in MMAPI; TRACK_0 plays once.
	if (track != TRACK_0) {
		loopCount = -1;
	}
	
    // For the track already current, it stops, rewinds and restarts rather than prefetching again.
    if ((needsPrefetch == 0) && (track == currentTrack)) {
      try {
        players[track].stop();
        players[track].setMediaTime(0);
        players[track].setLoopCount(loopCount);
        players[track].start();
      }
      catch (MediaException e) {
        stop(); }
    }
    else {
      stop();
      try {
        players[track].prefetch();
        players[track].setLoopCount(loopCount);
        players[track].start();
        needsPrefetch = 0;
        // currentTrack changes only after a successful start.
        currentTrack = track;
      } catch (MediaException e) {
      }
    }
  }
}
