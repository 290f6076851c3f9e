/*
 * Plays game sounds on a background thread that polls a static mode every 33 ms. Callers set the
 * mode and play parameters through the static request methods; run then loads the sound archive,
 * starts a sound or stops it. Each play, stop or load is bracketed by prepareLoad and finishLoad,
 * which hold mode 3 during the work and then return it to 0. While mode is 3, setMode drops every
 * request but 0, so a request made during that work is lost rather than queued. loadSounds splits
 * the "/s" resource into per-sound bytes and prebuilds players for WAV data.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundEngine  extends Thread
{
  // 구성인자
  public static long            lastPlayTime   = 0;        // 최종 재생 시간 - 연속 재생을 방지한다
  /**
   * Index of the sound whose player is active; stopPlayer resets it to -1.
   */
  public static int            current       = -1;    // 재생되는 sound의 index
  private static int            toPlay         = -1;
    private static int            playCount       = 1;
    private static String        playMIMEType   = null;
 public static final int            ENGINE_PLAY                = 1;     // play sound 
 public static final int            ENGINE_STOP                = 2;     // stop sound 
  
 public static final int            ENGINE_LOAD_SOUND         = 4;
  private static int            pendingMode   = -1;
  public static int            MIN_REPEAT_TIME   = 500;    // 동일한 sound 재생 방지
  private volatile boolean        running       = true;
  /**
   * 0 idle, 1 play, 2 stop, 3 held by prepareLoad, 4 load sounds; run reads it each tick.
   */
  public static int                    mode       = 0;
  public static  Player        currentPlayer   = null;
  /**
   * Filled at load only for WAV sounds; a null slot means playback builds a player from
   * sound_data.
   */
  public static  Player[]    loaded_player   = null;
  public static byte[][] sound_data = null;
  public static String[] sound_MIMEType = null;
  /**
   * Counts of prepareLoad and finishLoad calls.
   */
  public static  int         cppCount = 0;
  public static  int         cpfCount = 0;
  
  
  //
  //==========================================================================
  //
  
  private static void loadChampionSound()
  {
	  try
	    {                                   
	      System.out.println("ID_SOUND_CHAMPION:=10");
	      int tempID = 10;
	      // Writes slot 10 directly, so the arrays from loadSounds need at least 11 slots;
	      // otherwise the exception is printed and loading goes on.
	      sound_data[tempID] = new byte[20000];
	      GameActions.readResource("/m5",sound_data[tempID]);
	      sound_MIMEType[tempID] = "audio/midi";
	    }
	    catch ( Exception e )
	    {
	      e.printStackTrace();
	    }
  }
  
  
  public static void clearPlayer(){
	  // Drops the reference only; the player is neither stopped nor closed.
	  currentPlayer = null;
  }
  
  
  
  private static void loadSounds()
  {
    prepareLoad();

    // With a player active nothing is loaded and finishLoad is skipped, leaving mode 3 for run to
    // clear on its next tick.
    if ( currentPlayer != null )
      return;

    DataInputStream input = null;
    try
    {
      input = new DataInputStream( "/s".getClass().getResourceAsStream( "/s" ) );
      byte[] buf = new byte[4];
      input.readFully( buf );
      // The count is of offsets, one more than the number of sounds, since each size is the gap
      // between neighbouring offsets.
      int offsetCount = GameState2.readIntLE( buf, 0 );
      int offsetArraySize = offsetCount * 4;
      byte[] offsetBytes = new byte[offsetArraySize];
      input.readFully( offsetBytes, 0, offsetArraySize );
      int soundCount = offsetCount - 1;
      sound_data = new byte[soundCount + 1][];
      sound_MIMEType = new String[soundCount + 1];
      loaded_player = new Player[soundCount + 1];
      
      for (int i = 0; i < soundCount; i++ )
      {
        // Example: offsets 8, 508, 1208 give sizes 500 and 700.
        int size = GameState2.readIntLE( offsetBytes, ( i + 1 ) * 4 ) - GameState2.readIntLE( offsetBytes, i * 4 ); 
        sound_data[i] = new byte[size];
        input.readFully( sound_data[i], 0, size );

        
        // The type comes from the first bytes: "RIFF" means WAV, "#!AMR" means AMR, anything else
        // is taken as MIDI.
        if(sound_data[i][0] == 'R' && sound_data[i][1] == 'I' && sound_data[i][2] == 'F' && sound_data[i][3] == 'F')
        {
            try
            {
              sound_MIMEType[i] = "audio/wav";
            }
            catch ( Exception ex ) {}
        }
        else if(sound_data[i][0] == '#' && sound_data[i][1] == '!' && sound_data[i][2] == 'A' && sound_data[i][3] == 'M' && sound_data[i][4] == 'R')
        {
            try
            {
              sound_MIMEType[i] = "audio/amr";
            }
            catch ( Exception ex ) {}
        }
        else
        {
            try
            {
              sound_MIMEType[i] = "audio/midi";
            }
            catch ( Exception ex ) {}
        }
        
        
        // Compares references, matching because the same literal was stored above. WAV players are
        // realized and prefetched once here and their bytes dropped, so playback must reuse
        // loaded_player[i].
        if(sound_MIMEType[i] == "audio/wav")
        {
        ByteArrayInputStream is = new ByteArrayInputStream( sound_data[i] );
          
        loaded_player[i] = Manager.createPlayer ( is , sound_MIMEType[i] );
        is.close();
        loaded_player[i].realize();
        loaded_player[i].prefetch();
        sound_data[i] = null;
        }
      }
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if( input != null )
          input.close();
      }
      catch ( Exception e ) {}
    }

    try
    {
      loadChampionSound();
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
    
    finishLoad();
    
  }


  private static void setMode( int newMode )
  {
    // While mode is 3 every request except 0 is ignored.
    if( isStopMode() && newMode != 0)
    	return;

    mode = newMode;
    pendingMode = -1;
  }

  private static boolean isStopMode()
  {
    return mode == 3;
  }

  private static void prepareLoad()
  {
    cppCount++;
    setMode( 3 ); // set state to mode_stop
  }

  private static void finishLoad()
  {
    cpfCount++;
    int restoreMode = pendingMode;
    setMode( 0 );

    if( restoreMode != -1 && restoreMode != 3 )
      setMode( restoreMode );
  }

  public static void requestPlay(int play, int count, String MIMEType )
  {
    toPlay          = play;
    playCount       = count;
    playMIMEType   = MIMEType;
    
    setMode( ENGINE_PLAY );
  }

  public static void requestStop()
  {
    setMode( ENGINE_STOP );
  }

  /**
   * True while id is the current sound and its player is running (Player.STARTED).
   */
  public static boolean isPlaying(int id)
  {
    Player p = currentPlayer;
    return current == id && p != null && p.getState() == Player.STARTED;
  }

  /**
   * Returns at once; loading happens on the engine thread once it sees mode 4.
   */
  public static void requestLoad(int index, int repeat)
  {
    setMode( ENGINE_LOAD_SOUND );
  }

  private static void startPlayback()
  {
    try
    {
      int playingSound = toPlay;
      if( playingSound < 0 )
      {
        return;
      }

      long time = System.currentTimeMillis();

      // Example: last start at 1000 ms, request at 1300 ms: 300 < 500, so it is dropped, and
      // finishLoad then clears the mode so it is not retried.
      if( time - lastPlayTime < MIN_REPEAT_TIME ){
        return;
      }

      // keep the sound that is already playing if the new one may not interrupt it
      if(  (current == playingSound) || (playingSound == 3 && current == 10)
          || ((playingSound == 1 || playingSound == 0 || playingSound == 2) && (current == 10 || current == 11 || current == 9 || current == 4 || current == 5))
          || ((playingSound == 10 || playingSound == 11) && (current == 4 || current == 6 || current == 5)))
              if( currentPlayer != null && currentPlayer.getState() == Player.STARTED )
                return;

      // Reaching here stops whatever was playing. The keep rule above applies only while that
      // player is started (Player.STARTED).
      stopPlayer();
      // MIDI sounds, and any sound without a player built at load, get a fresh player from their
      // stored bytes each time; other types reuse the player built at load.
      if( playMIMEType == "audio/midi" || loaded_player[playingSound] == null )
      {
        ByteArrayInputStream is = new ByteArrayInputStream( sound_data[playingSound] );
        currentPlayer = null;
        
        currentPlayer = Manager.createPlayer ( is , playMIMEType );
        is.close();
      }
      else{
        currentPlayer = loaded_player[playingSound];
      }
      

      currentPlayer.realize();
      currentPlayer.prefetch();

      // Counts below 1 become 1, so an endless loop count of -1 cannot be requested.
      if( playCount < 1 )
        playCount = 1;
      
      currentPlayer.setLoopCount(playCount);
      currentPlayer.start();
      

      // current and lastPlayTime change only after a successful start; any exception leaves them
      // as they were.
      current = playingSound;
      lastPlayTime = System.currentTimeMillis();
    }
    catch ( Exception e )
    {
      return;
    }
    
  }

  private static void stopAndRelease()
  {
    if( currentPlayer == null )
      return;

    stopPlayer();

    GameState2.resetAudioType();
  }

  /**
   * Identity check against the prebuilt players, deciding whether stopPlayer may close a player.
   */
  private static boolean isLoadedPlayer( Player p )
  {
    if( loaded_player == null )
      return false;
    for( int i = 0; i < loaded_player.length; i++ )
      if( loaded_player[i] == p )
        return true;
    return false;
  }

  private static void stopPlayer()
  {
    System.out.println("stop sound "+current);
    if( currentPlayer == null )
      return;
    
    try
    {
      currentPlayer.stop();
    }
    catch ( Exception e1 )
    {
      e1.printStackTrace();
    }
    
    // Kept apart from the stop call so a failing stop still frees the player; prebuilt WAV players
    // are deallocated but not closed, so they can be started again.
    try
    {
	    currentPlayer.deallocate();
	    if( !isLoadedPlayer( currentPlayer ) )
	      currentPlayer.close();
	    currentPlayer = null;
    }
    catch ( Exception e2 )
    {
      e2.printStackTrace();
    }
    
    // Reached only when a player existed; with none, current is left unchanged.
    current = -1;
    
    long time = System.currentTimeMillis();
  }

  public final void stopEngine()
  {
    // running is volatile so the loop sees the change; it exits after its current tick.
    running = false;
    System.out.println("set sound Engine stop");
  }

  public final void run()
  {
    while( running )
    {
      try
      {
        // While this flag is set the player is stopped every tick and the mode stays pending.
        if( GameState2.hasSelection )
        {
          stopPlayer();
          Thread.sleep( 33 );
          continue;
        }

        switch( mode )
        {
          case ENGINE_PLAY: 
            prepareLoad();
            startPlayback();
            finishLoad();
          break;
          case ENGINE_STOP: 
            prepareLoad();
            stopAndRelease();
            finishLoad();
          break;
          // Mode 3 left behind, as by an early return from loadSounds, is cleared to idle here.
          case 3: 
            mode        = 0;
            pendingMode  = -1;
          break;
          case ENGINE_LOAD_SOUND: 
            loadSounds();
          break;
        }

        Thread.sleep( 33 );
      }
      catch ( Exception e )
      {
        // Any failure is printed and the loop keeps polling.
        e.printStackTrace();
        continue;
      }
    }
  }
}
