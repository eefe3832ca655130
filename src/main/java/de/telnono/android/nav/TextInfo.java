/*
 * An activity that reads a text aloud one unit at a time through TextToSpeech, or plays an audio
 * file, depending on the "Type" extra. MoveInText calls GetNext or GetPrev, which use IsDelim to
 * cut a character, word, sentence or line out of strTextFile at TextFilePos, leave it in
 * SpeechBuffer and return the new position. ReadText starts a 500 ms Timer whose Timer_Tick, run
 * on the UI thread, fetches and speaks units. onUtteranceCompleted queues the next prepared unit
 * and calibrates TimePerChr, which ReadText later uses to estimate where speech stopped. For
 * audio, a MediaPlayer plays while a scheduled monitor refreshes the elapsed time through a
 * Handler; buttons and swipes drive both paths.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.telsaza.dotwalker.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public  class TextInfo extends Activity implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {  
    private static final int SHAKE_TIMEOUT = 500;
    private Context mContext;
    private ImageView ViewProgress;
	private Timer ProgressTimer;
	private TimerTask Ttask;
	
    /**
     * Set by MoveInText when a move cannot advance; Timer_Tick ends automatic reading when it
     * finds this set.
     */
    boolean bEOT = false;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
        
	private static final int TIME_THRESHOLD =     100;
	private static final int SHAKE_COUNT    =    3;
	private static int SHAKE_DURATION          = 1000;

	private static final NumberFormat nf = new DecimalFormat("##.##"); // Number format for readable floats
	
    private static HashSet<MediaPlayer> mpSet = new HashSet<MediaPlayer>();
    
	private SensorManager mSensorMgr;
	
  private ListView mainListView;
  private ArrayAdapter<String> listAdapter;
  private ImageButton Button_Next, Button_Prev;
  private ImageButton Button_Read; 
  private ImageButton Button_Bookmark;
  private ImageButton Button_Search;
  private TextView Read_Text, Read_Text_EF;
  private TextView timePos, timeDur;
  private SeekBar timeLine;
  private EditText text_File;
  private TextToSpeech talker;
  private SoundPool soundPool;
  private int soundID;
  boolean loaded = false;
  private MediaPlayer mPlayer;
  
  private Timer myTimer;
  private Timer myTimer_User;    //Pro uzivatelova volani po uplynuti casu
  boolean bReading = false;
  /**
   * The value doubles as the delimiter set passed to IsDelim.
   */
  private int MoveMode = 2;      //0 znak, 1 slovo, 2 veta, 3 radek
  /**
   * Holds the mode requested in ReadText, because AutReadSentences switches MoveMode to sentences
   * while reading; it is restored when reading stops or ends.
   */
  private int SavedMoveMode = 3;
  private String strTextFile = "";
  /**
   * Index into strTextFile just after the last unit taken; GetPrev can yield -1, which every
   * caller clamps to 0.
   */
  private int TextFilePos = 0;
  private int TextFileLen = 0;
  
  SharedPreferences preferences;

  private ArrayList<String> DataList = new ArrayList<String>();
  private String DataPath = "";
  private String DataFileName = "";
  private String OpenedFileName = "";
  private String strSearch = "";
  
  int REQUEST_CODE = 1;
  private final float NOISE = 2.0f;

  private float mLastX, mLastY, mLastZ;
  private long mLastTime;
  private boolean bAutoClose = false;
  private boolean bAppOK = false;
  private boolean bShakeControl = true;
  private boolean bEyesFree = false;
  
  private boolean bAutoRead = false;
  /**
   * Empty means Timer_Tick must fetch the next unit; it is cleared as soon as its text is handed
   * to the speech engine.
   */
  private String SpeechBuffer = "";
  private String DisplayBuffer = "";   // Co je poslane ke cteni a bude se zobrazovat
  private boolean bRewind = false;
  /**
   * Codes 1 to 3 match IsDelim's Delim values; character mode 0 has no constant and is handled
   * directly in GetNext and GetPrev.
   */
  private int READ_WORD     = 1;
  private int READ_SENTENCE = 2;
  private int READ_LINE     = 3;

  /**
   * Stays -1 until onInit stores the listener registration result; Timer_Tick speaks nothing until
   * it equals 0 (TextToSpeech.SUCCESS).
   */
  private int VoiceInit = -1;
  private boolean bSearchMode = false;

  private ArrayList<PointF> touchPoints = null;
  private boolean isMultiTouch = false;
  private String strTextFile_unaccent = "";
  
  private long mSleepDelayStop = 0;
  private long RealDelay = 0;
  private boolean bPrepareNextBuffer = false;
  
  private String sDebug = "";

  private float PosUpX = 0;
  private float PosUpY = 0;
  private float PosUp2X = 0;
  private float PosUp2Y = 0;
  private int ReadingPos=0;
  
  /**
   * Start time and length of the utterance now playing; with TimePerChr (ms per character, default
   * 140) they estimate how far speech has got.
   */
  private long StartUtteranceMillis = 0;
  private int UtteranceLength = 0;
  private long TimePerChr = 140;
  private boolean InUserTimer = false;
  
  private boolean LastDirection = true;   //Pro poznani zmeny smeru pohybu v textu
  private int TextSize = 0;
  private boolean Use3p = true;
  private boolean AutReadSentences = true;  //Automaticky v ramci vety pri listovani ve slovech
  /**
   * Taken from the "Type" extra: 1 only shows the text, 2 loads a file and becomes 11, 3 shows it
   * for manual moves, 10 and 11 read it aloud at once, 12 plays audio.
   */
  private int LaunchMode = 0;

  /**
   * Prev and Next move through the text only in modes 3, 10 and 11; in mode 12 Prev rewinds the
   * audio to its start and Next closes the activity.
   */
  public void onClick(View v){
      switch(v.getId()){        
      case R.id.imageButton_Prev:
        if ((LaunchMode == 10) || (LaunchMode == 11) || (LaunchMode == 3)) MoveInText(false);
    	if (LaunchMode == 12) {
    		mPlayer.seekTo(0);
    		int mDur = mPlayer.getDuration();
        	int mElapsed=mPlayer.getCurrentPosition();
        	Read_Text.setText(milliSecondsToTimer(mElapsed)+" - "+milliSecondsToTimer(mDur));
    	}
        break;      
      case R.id.imageButton_Next:
          if ((LaunchMode == 10) || (LaunchMode == 11) || (LaunchMode == 3)) MoveInText(true);
          if (LaunchMode == 12) finish();
          break;       
      case R.id.imageButton_Read:
    	  if (LaunchMode == 12) {
    		  ToggleMediaPlayer();
    	  } else {
       	    // With auto-close off, reading does not finish the activity at the text end, and
       	    // stopping rewinds TextFilePos to the estimated spoken point.
       	    bAutoClose = false;
       	    ReadText(MoveMode,false);
    	  }
        break;       
      default:
          break;        
      }
  }
  

  /**
   * The TextToSpeech engine reports through onInit later, so reading started below waits in
   * Timer_Tick until VoiceInit becomes 0.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Create the main layout
      setContentView(R.layout.activity_text_info);

      setTitle(getString(R.string.textinfo_title));

      Button_Read = (ImageButton) findViewById(R.id.imageButton_Read);
      Button_Prev = (ImageButton) findViewById(R.id.imageButton_Prev);
      Button_Next = (ImageButton) findViewById(R.id.imageButton_Next);
      Read_Text = (TextView) findViewById(R.id.Message);
	  preferences = PreferenceManager.getDefaultSharedPreferences(this);
      
      talker = new TextToSpeech(this, this);
      
      AutReadSentences = preferences.getBoolean("AutReadSentences", true);
      TimePerChr = preferences.getLong("TimePerChr", 140);
      TextSize = preferences.getInt("TextSize",30);
      Read_Text.setTextSize(TextSize);            
      MoveMode = preferences.getInt("MoveMode", 2);
		
      Read_Text.setText("");
      Read_Text.setTextSize(Settings.TextSize);
      // Set the hardware buttons to control the music
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC,0);
        //the sound database will be loaded at runtime
        this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,int status) {
                // PlaySound plays the chime only after this flag is set.
                loaded = true;
            }
        });
        soundID = this.soundPool.load(this, R.raw.button1, 1);
        mInitialized = false;
      Bundle extras = getIntent().getExtras();

      if (extras != null) {
      strTextFile = extras.getString("Data");
      LaunchMode = extras.getInt("Type");
      
      if (extras.containsKey("Title") ) {
      	setTitle( extras.getString("Title") ); 
      } 
      // Data holds the text itself in modes 1, 3, 10 and 11, a file path in mode 2 and a media
      // path in mode 12.
      if (strTextFile.length()>0) {
  
          if (LaunchMode == 1) {
        	  TextFilePos = 0;
        	  Read_Text.setText(strTextFile);
          }

          if (LaunchMode == 2) {
        	  // The file contents replace the path, and because the mode checks are separate ifs,
        	  // the mode 11 block below runs in this same pass.
        	  OpenFile(strTextFile);
        	  LaunchMode = 11;
          }
          
          // Mode 3 shows the whole text and starts no reading; the user moves through it with
          // buttons or swipes.
          if (LaunchMode == 3) {
        	  TextFilePos = 0;
        	  TextFileLen = strTextFile.length();
        	  bAutoClose = true;
        	  MoveMode = READ_SENTENCE;
        	  AutReadSentences=false;
        	  Read_Text.setText(strTextFile);
          }

          if (LaunchMode == 11) {
        	  TextFilePos = 0;
        	  TextFileLen = strTextFile.length();
        	  bAutoClose = true;
        	  MoveMode = READ_LINE;
        	  AutReadSentences=false;
        	  ReadText(MoveMode,false);
          }
          
          if (LaunchMode == 10) {
        	  TextFilePos = 0;
        	  TextFileLen = strTextFile.length();
        	  bAutoClose = true;
        	  MoveMode = READ_SENTENCE;
        	  AutReadSentences=false;
        	  ReadText(MoveMode,false);
          }
          
          
          if (LaunchMode == 12) {
        	  mPlayer = new MediaPlayer();
        	  try {
        		  Read_Text.setText(strTextFile);
        		   mPlayer.setDataSource(strTextFile);
        		   mPlayer.prepare();
            		    	
        		   int mDur = mPlayer.getDuration();
        	    	
        	       Read_Text.setText(milliSecondsToTimer(mDur)+"\n"+strTextFile);
        		  MediaPlayer.OnCompletionListener mOnListener = new MediaPlayer.OnCompletionListener()
        		  {
        		      @Override
        		      public void onCompletion(MediaPlayer arg0)
        		      {
        		          Log.e("nav.mp", "done");
          		  		TextInfo.this.finish();
        		      }
        		  };
         		  mPlayer.setOnCompletionListener(mOnListener);
          		  // The executor thread cannot touch views, so every 200 ms it only posts a
          		  // message, and monitorHandler updates the display on the UI thread.
          		  monitor = Executors.newScheduledThreadPool(1);
          		  monitor.scheduleWithFixedDelay( new Runnable(){
          		      @Override
          		      public void run()
          		      {
          		          monitorHandler.sendMessage(monitorHandler.obtainMessage());
          		      }}, 200, 200, TimeUnit.MILLISECONDS);

        		   mPlayer.start();
            		    	
        		  } catch (Exception e) {
        	  }
          }

      }
      }
  }
  
  private ScheduledExecutorService monitor;
  /**
   * Created during construction on the UI thread, so handleMessage runs there.
   */
  Handler monitorHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
		    
		    mediaPlayerMonitor();
		}
	};
  
  
  /**
   * Updates only while playing, so a paused player keeps the last time shown; the null check
   * covers a message that arrives after onDestroy has released the player.
   */
  private void mediaPlayerMonitor()
	{
		if(mPlayer != null && mPlayer.isPlaying())
		{
	    	int mDur = mPlayer.getDuration();
	    	int mElapsed=mPlayer.getCurrentPosition();
	    	Read_Text.setText(milliSecondsToTimer(mElapsed)+" - "+milliSecondsToTimer(mDur)+"\n"+strTextFile);
    	}
	}
  
  
  /**
   * Splits milliseconds into hours, minutes and seconds and pads only the seconds; for example,
   * 3725000 ms gives 1 h, 2 min, 5 s, hence "1:2:05", and 65000 ms gives "1:05".
   */
  public String milliSecondsToTimer(long milliseconds) {
      String finalTimerString = "";
      String secondsString = "";

      // Convert total duration into time
         int hours = (int)( milliseconds / (1000*60*60));
         int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
         int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
         // Add hours if there
         if(hours > 0){
             finalTimerString = hours + ":";
         }

         // Prepending 0 to seconds if it is one digit
         if(seconds < 10){ 
             secondsString = "0" + seconds;
         }else{
             secondsString = "" + seconds;} 
         finalTimerString = finalTimerString + minutes + ":" + secondsString;
      
      // return timer string
      return finalTimerString;
  }

  /**
   * Pausing and resuming use different vibration patterns, and the button image shows the action
   * that the next press will take.
   */
  private void ToggleMediaPlayer() {
      if(mPlayer.isPlaying()) {
		    VibrateStop();
          mPlayer.pause();
  	      Button_Read.setImageResource(R.drawable.start);
      }
      else {
    	  VibrateAction();

     	  mPlayer.start();
    	  		   
  	      Button_Read.setImageResource(R.drawable.stop);

      }
  }
  
  /**
   * For units longer than one character, removes one leading space and then one leading newline,
   * so " \nabc" becomes "abc" but "\n abc" becomes " abc". In character mode a lone newline or
   * space is replaced by a fixed spoken word, so the engine does not receive bare whitespace.
   */
  private String CleanSayText(String strIn) {
	  if (strIn.length() > 0) {
		  if (strIn.length() > 1) {
			  int pos = strIn.indexOf(" ");

			  if (pos==0) {
				  strIn = strIn.substring(1,strIn.length());
			  }
			  pos = strIn.indexOf("\n");
			  if (pos==0) {
				  strIn = strIn.substring(1,strIn.length());
			  }  
		  } else {
			  if (MoveMode==0) {
				  if (strIn.contains("\n")) {
					  strIn = "nov? ??dek";
				  }
				  if (strIn.contains(" ")) {
					  strIn = "mezera";
				  }
			  }
		  }
	  }
	  return strIn;
  }
	  
  /**
   * In character mode the character at posIn is taken only while another character follows it, so
   * at the last character len stays 0, the position does not change, and MoveInText treats that as
   * the end of the text.
   */
  private int GetNext(String strIn, int posIn) {
	  boolean continueLoop;
	  String strSelected = "";
	  int len = 0;
	  
	  if (MoveMode == 0) {
		  if ((posIn+1) < strIn.length()) {
			  strSelected = strIn.substring(posIn, posIn+1);
			  len = 1;
		  }
	  } else {
		 //skoc od delimiteru
		 if ((MoveMode!=READ_SENTENCE) && (posIn > 0)) {
			 posIn = posIn +1;
		 }
		 
		 //ber podle delim do casti a vrat vetu

	  for (int i = posIn; i < strIn.length(); i++) {
	      continueLoop = true;
	      String mStr = strIn.substring(i, i+1);
	      
	      // A delimiter ends the unit only after something has been collected, so leading
	      // delimiters become part of the unit. For example, with "Pi is 3.14. Next" in sentence
	      // mode from 0, the period at 7 is followed by a digit and is kept, the period at 10
	      // closes the unit, and the result is 11.
	      if (IsDelim(mStr,MoveMode) && (strSelected.length() > 0)) {
	    	  if (MoveMode == READ_SENTENCE) {
	    		  continueLoop = true;
	    		  if (mStr.contentEquals(".")) {
	    			  if (strIn.length() > (i+1)) {
	    				  // A period followed by a digit is a decimal point, not the end of a sentence
	    				  char mChar = strIn.charAt(i+1);
	    				  if ((mChar >'/') && (mChar <':')) {
		    				  continueLoop = false;  
	    				  }
	    			  }
	    		  }
	    		  strSelected = strSelected+mStr;
	    		  len = len +1;
	    	  }
	    	  
	    	  if (continueLoop) {
	         break;
	    	  }
	      } else {
	    	  // A unit longer than 1000 characters is cut before the next word delimiter, which
	    	  // keeps a single utterance bounded.
	    	  if (IsDelim(mStr,READ_WORD) && (strSelected.length() > 1000)) {
	         		break;	    		  
	    	  }
	   	  strSelected = strSelected+mStr;
	      len = len +1;
	      }
	  }
	  }
	  strSelected = CleanSayText(strSelected);
      SpeechBuffer = strSelected;	  
      // The new position is the start, after any skip, plus the characters taken, including a
      // closing sentence delimiter.
      posIn = posIn + len;

	  return posIn;
  }
  
  /**
   * Scans backward from posIn-1, putting each character in front of the unit; in character mode it
   * steps back one character and returns it, and at 0 it stays put.
   */
  private int GetPrev(String strIn, int posIn) {
		  String strSelected = "";
		  int len = 0;
		  
		  if (MoveMode == 0) {
			  if (posIn > 0 ) {
				   posIn = posIn -1;
				   strSelected = strIn.substring(posIn, posIn+1);
				   len = 0;
			  } else {
				   len = 0;
			  }
		  } else {
		   posIn = posIn -1;
		  for (int i = posIn; i > -1 ; i--) {
		      
		      String mStr = strIn.substring(i, i+1);
		      
		      // A delimiter counts only after at least one character has been taken, so the
		      // delimiter directly before posIn (such as the period that ends the sentence being
		      // taken) belongs to the unit.
		      if (IsDelim(mStr,MoveMode)&&(strSelected.length() > 0)) {
		    	  if (MoveMode == READ_SENTENCE) {
		    		  // Stop just behind the delimiter
		    		  len = len + 1;
		    	  }
		         break;
		      } else {
		    	  if (IsDelim(mStr,READ_WORD) && (strSelected.length() > 1000)) {
		         		break;	    		  
		    	  }
		   		strSelected = mStr+strSelected;
		         // len falls by one for each character taken, so posIn plus len lands on the
		         // unit's first character.
		         len = len - 1;		    			  		   		
		      }
		  }
		  }
		  strSelected = CleanSayText(strSelected);
	      SpeechBuffer = strSelected;	  
	      // For example, take posIn 20 with characters 15 to 19 taken and a delimiter at 14.
	      // Sentence mode returns 15, the first character of the unit. Other modes return 14, the
	      // delimiter, which GetNext then skips. If no delimiter is found back to index 0, the
	      // result is -1, which MoveInText and the stop in ReadText clamp.
	      posIn = posIn + len;
		  return posIn;
	  }
    
  /**
   * Only the first character of Str is examined. Set 1 (word) matches newline, return, space and
   * all the punctuation listed; set 2 (sentence) matches ! . ; : ? only; set 3 (line) matches
   * newline and return only.
   */
  private boolean IsDelim(String Str, int Delim) {
      char[] mString = Str.toCharArray();
      boolean res = false;
      switch(mString[0]) {
          case '\n':
        	  if (Delim==1 || Delim==3) res = true;
              break;
          case '\r':
        	  if (Delim==1 || Delim==3) res = true;
              break;
          case '!':
        	  if (Delim<3) res = true;
              break;
          case ',':
        	  if (Delim==1) res = true;
              break;
          case '-':
        	  if (Delim==1) res = true;
              break;
          case '.':
        	  if (Delim<3) res = true;
              break;
          case ';':
        	  if (Delim<3) res = true;
              break;
          case ':':
        	  if (Delim<3) res = true;
				break;
          case ' ':
        	  if (Delim==1) res = true;
              break;
          case '?':
        	  if (Delim<3) res = true;
              break;
          default:
              res = false;
      }
      return res;
  }

  /**
   * Each line is appended with '\n', so CR LF endings lose their CR and the text always ends with
   * a newline. If reading fails, strTextFile receives whatever had been appended before the
   * failure, possibly nothing. Decoding uses the platform default charset.
   */
  private void OpenFile(String FileName) {
	  OpenedFileName = FileName;
      File txtFile = new File(FileName);
      StringBuilder txtData = new StringBuilder();
      
      BufferedReader br = null;               
      try {
          InputStreamReader myInputStreamReader=new InputStreamReader(new FileInputStream(txtFile));
          br = new BufferedReader(myInputStreamReader);
              
          String line;
          while ((line = br.readLine()) != null) {
        	  txtData.append(line);
              txtData.append('\n');
          }
      }
      catch (Exception e) {
    } finally { 
        if (br != null) {
            try { 
            	br.close(); 
            }
            catch (IOException e) {
            	e.printStackTrace();
            }
        }
    }
      strTextFile = txtData.toString();
  }
    
  /**
   * Plays the chime at the current music stream volume as a fraction of its maximum; for example,
   * level 7 of 15 gives about 0.47 on both channels.
   */
  private void PlaySound(){ 
       AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
       float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
       float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
       float volume = actualVolume / maxVolume;
       if(loaded) {
           soundPool.play(soundID, volume, volume, 1, 0, 1f);
           Log.e("Test","Played sound");
       }
    Log.d("Test1","Played sound1");
   
  }

  private boolean mInitialized;
  
  
  /**
   * Toggles automatic reading. Starting resets the buffers and schedules TimerMethod immediately
   * and then every 500 ms. Stopping cancels the timer and speech and, unless auto-close is on,
   * moves TextFilePos back to an estimate of where speech stopped.
   */
  private void ReadText(int mode,boolean bJerUcitel) {
	  if (!bAutoRead) {
		  if (bJerUcitel == true) {
			  VibrateAction();
		  } 
		  bEOT = false;
		  SavedMoveMode = mode;
		  MoveMode = mode;
		  // During reading, sentence units replace the requested mode.
		  if (AutReadSentences) 
			  MoveMode=READ_SENTENCE;
		  bAutoRead = true;
		  SpeechBuffer = "";
		  DisplayBuffer = "";
		  UtteranceLength = 0;
		  Button_Read.setImageResource(R.drawable.stop);
		  bPrepareNextBuffer = true;
		  Log.e(" -Read:start.pos", Long.toString(TextFilePos));
		  myTimer = new Timer ( );
		  TimerTask myTimerTask = new TimerTask ( ) {
			  @Override
			  public void run ( ) {
                  TimerMethod();
          }
    };

    myTimer.schedule ( myTimerTask, 0, 500);
		  
	  } else {
		  bAutoRead = false;
		  bReading = false;
		  VibrateStop();
	      if (myTimer!=null) {
	    		 myTimer.purge();
	    		 myTimer.cancel();
	    		 myTimer = null;
	      }    
	      talker.stop();
		  bAutoRead = false;
		  bReading = false;
		  if (bAutoClose == false) {
			  // TextFilePos is past both the utterance playing and the prepared SpeechBuffer, so
			  // removing both lengths gives roughly the utterance start, and elapsed time divided
			  // by TimePerChr adds the part already spoken. For example, 300 - 80 - 60 + 2800/140
			  // = 180.
			  int mSpeedRate = (int) ((SystemClock.elapsedRealtime() - StartUtteranceMillis)/TimePerChr);
			  TextFilePos=TextFilePos-UtteranceLength-SpeechBuffer.length()+mSpeedRate;		  
			  Button_Read.setImageResource(R.drawable.start);
			  // Word mode makes GetPrev snap back to the start of the word holding the estimated
			  // position, so resuming never begins mid-word. Its -1 (no word before) is clamped to
			  // the text start, as MoveInText does.
			  MoveMode=READ_WORD;
			  TextFilePos=GetPrev(strTextFile,TextFilePos);
			  if (TextFilePos < 0) TextFilePos = 0;
			  Log.e(" -Read:end.resetpos.sent", Long.toString(TextFilePos));
              MoveMode = SavedMoveMode;
		  }
	  }
  }

  
  /**
   * Runs on the UI thread every 500 ms. When the buffer is empty it fetches the next unit, and
   * with AutReadSentences it joins up to two more while the buffer is under 100 characters;
   * sentences of 30, 40 and 50 characters become one 122-character utterance. At the text end it
   * waits until the engine is idle, then chimes, stops and may close.
   */
  private Runnable Timer_Tick = new Runnable ( ) {
		@Override

		public void run(){
			if (VoiceInit == 0) {
				if (bAutoRead && (SpeechBuffer.length() == 0)) {
					if (!bEOT) {
						MoveInText(true);
						
						if (AutReadSentences) {
							if (!bEOT && ((SpeechBuffer.length()<100))) {
								String SpeechBuffer_Next = SpeechBuffer;
								MoveInText(true);
								// Units are joined with a space so the engine pauses between
								// sentences.
								SpeechBuffer = SpeechBuffer_Next+" "+SpeechBuffer;
							}
							
							if (!bEOT && ((SpeechBuffer.length()<100))) {
								String SpeechBuffer_Next = SpeechBuffer;
								MoveInText(true);
								SpeechBuffer = SpeechBuffer_Next+" "+SpeechBuffer;
							}
						}

					} else {   //EOT
			        	if (!talker.isSpeaking()) {
			        		Button_Read.setImageResource(R.drawable.start);
		  		    	    PlaySound();
			        		bReading = false;
							bAutoRead = false;
							if (myTimer!=null) {
				    		 myTimer.purge();
				    		 myTimer.cancel();
				    		 myTimer = null;
							}
							MoveMode = SavedMoveMode;
							if (bAutoClose) {
							finish();
							}
			        	}
					}
				}
				// While an utterance is playing, the prepared buffer waits for
				// onUtteranceCompleted, which queues it. A buffer that a move filled in the pause
				// between two utterances is spoken here.
				if (bAutoRead && (!bReading) && (SpeechBuffer.length()>0)) {
					bReading = true;
		    		 DisplayBuffer = SpeechBuffer;

					HashMap<String, String> mRate = new HashMap<String, String>();
		    		 mRate.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "done");
		    		 Log.e("timer.sayInit:", SpeechBuffer);
		    		 // Nothing is being spoken when bReading is false, so flushing drops nothing;
		    		 // the "done" id lets onUtteranceCompleted recognise this utterance.
		    		 talker.speak(SpeechBuffer, TextToSpeech.QUEUE_FLUSH, mRate);  

					StartUtteranceMillis=SystemClock.elapsedRealtime();
					UtteranceLength = SpeechBuffer.length();
					Log.e("timer.UtteranceLength:", Long.toString(UtteranceLength));
					SpeechBuffer = "";
				}
			}
			
			// DisplayBuffer set by onUtteranceCompleted is shown here, on the UI thread, within
			// one tick.
			if (DisplayBuffer.length() > 0) {
				Read_Text.setText(DisplayBuffer);
				DisplayBuffer = "";
			}
		}
	           
  };
  
  private void TimerMethod()
  {
      //This method is called directly by the timer
      //and runs in the same thread as the timer.

      //We call the method that will work with the UI
      //through the runOnUiThread method.
      this.runOnUiThread(Timer_Tick);
  }
   
  private int TimerPass = 0;
  
  /**
   * NFD splits accented letters into a base letter plus combining marks, and the regex removes the
   * marks, so "é" becomes "e".
   */
  public String unaccent(String src) {
	    return Normalizer.normalize(src, Normalizer.Form.NFD)
	            .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}
  
  /**
   * On a change of direction it takes two steps. After reading A then B forward, going back first
   * takes B again and then A, so A is spoken; after a step back, going forward first takes the
   * unit just spoken and then the next.
   */
  private void MoveInText(boolean bDirection) {
		bEOT=false;
		int mPos=TextFilePos;
		int mFor=1;
		if (LastDirection != bDirection) {
			mFor=2;   //Pri smenu smeru udelej dva kroky, kvuli opakovani.
		}
		for (int i = 0; i < mFor; i++) {
			if (bDirection == false) {
				if (mPos > 0) {
	    	       	mPos = GetPrev(strTextFile,mPos);
					if (mPos < 0) {bEOT = true;mPos=0;}
				} else {
					bEOT = true;
				}
			}
	        else
	        {
	        	if (mPos < strTextFile.length()) {
	        		mPos = GetNext(strTextFile, mPos);
	        		// Going past the end is clamped to the text length and marks the end.
	        		if (mPos >= strTextFile.length()) {
	        			mPos = strTextFile.length();
			        	bEOT = true;
	        		}
	        	} else {
		        	bEOT = true;
	        	}
	        	// A move that leaves the position unchanged also counts as the end.
	        	if (mPos==TextFilePos) {
		        	bEOT = true;
	        	}
	        }
			}
		
		// Reaching the text start going back is not the end of the text that automatic reading
		// stops at; only manual moves take it as an edge (the chime below).
		if (!bDirection && bAutoRead) bEOT = false;
		LastDirection = bDirection;
		TextFilePos = mPos;
       
        // Only manual moves show and speak the unit at once, flushing any current speech, and
        // chime at an edge; during automatic reading Timer_Tick speaks the buffer.
        if (bAutoRead==false) {
     	   if (bEyesFree == false) {
     		   Read_Text.setText(SpeechBuffer);
     	   } else {
     		   Read_Text_EF.setText(SpeechBuffer);		   
     	   }
     	   say(SpeechBuffer);
     	  	if (bEOT == true) {PlaySound();}
		}
  }
  
  enum MP_State
  {
      Idle, Initialized, Prepared, Started, Paused, Stopped, PlaybackCompleted, End, Error, Preparing
  }
  
  private void VibrateAction() {
  Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);               
  v.vibrate(50);
  }
  
  private void VibrateStop() {
  Vibrator z = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);               
  // Two 50 ms pulses with a 100 ms gap, with -1 so the pattern plays once; VibrateAction gives a
  // single 50 ms pulse.
  z.vibrate(new long[]{0,50,100,50},-1); 
  }
    
  @Override
  public void onInit(int status) {
      //if TTS is initializing ok then register the utterance listener
      if (status == TextToSpeech.SUCCESS) {   
          // The registration returns TextToSpeech.SUCCESS (0) or ERROR, and Timer_Tick checks for
          // 0.
          VoiceInit = talker.setOnUtteranceCompletedListener(this);
      }
  }
  
  
  /**
   * Stops the reading timer and speech, shuts down the engine, then stops the monitor before
   * releasing the player so no further refresh is scheduled against it.
   */
  @Override
  public void onDestroy() {
      if (bAutoRead == true) {
      	 if (myTimer!=null) {
      		 myTimer.purge();
      		 myTimer.cancel();
      		 myTimer = null;
      	 }
      	 talker.stop();
    	 bReading = false;
      }
      if(talker!=null){
          talker.stop();
          talker.shutdown();
      }

      if(monitor!=null) monitor.shutdown();
      if(mPlayer!=null){
      mPlayer.stop();
      mPlayer.release();  
      mPlayer=null;
  }
      super.onDestroy();
  }

  /**
   * Utterances longer than 30 characters recalibrate the speech rate; for example, 60 characters
   * in 4200 ms give 70 ms per character. If a unit is already prepared, it is queued right away
   * and its timing restarts.
   */
  @Override
  public void onUtteranceCompleted(String utteranceId) {
      if (utteranceId.equalsIgnoreCase("done"))
      {
    	  Log.e("tts.done:", DisplayBuffer);
 
      long mSpeedRate_ms = SystemClock.elapsedRealtime()-StartUtteranceMillis;
  	  Log.e("tts.now:", Long.toString(SystemClock.elapsedRealtime())+ " start: " + Long.toString(StartUtteranceMillis));
      Log.e("tts.diff.t:", Long.toString(mSpeedRate_ms));
			if (bAutoRead && (UtteranceLength>30)) { 
				TimePerChr=mSpeedRate_ms/UtteranceLength;
				Log.e("tts.stat:::", Long.toString(TimePerChr)+ " len: " + Long.toString(UtteranceLength));
				  }
      
      bReading = false;

      if (bAutoRead && (SpeechBuffer.length()>0)) {
			 HashMap<String, String> mRate = new HashMap<String, String>();
    		  mRate.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "done");
    		  talker.speak(SpeechBuffer, TextToSpeech.QUEUE_ADD, mRate);
    		  StartUtteranceMillis=SystemClock.elapsedRealtime();
    		  UtteranceLength = SpeechBuffer.length();
    		  DisplayBuffer = SpeechBuffer;
    		  Log.e("tts.add", DisplayBuffer);
    		  
    		  bReading = true;
    		  SpeechBuffer = "";
      }
        }
   }

  /**
   * The press position is stored on down, and on up the larger of the horizontal and vertical
   * distances decides the gesture. Left-to-right moves forward and right-to-left moves back in
   * modes 3 and 11; in mode 12 right-to-left rewinds the audio. A downward swipe toggles reading
   * or playback, an upward one does nothing, and other actions return false.
   */
  @Override
  public boolean onTouchEvent(MotionEvent touchevent) 
  {
          switch (touchevent.getAction()) 
          {
                  case MotionEvent.ACTION_DOWN: 
                      
                	  	eventX1 = touchevent.getX();
                	  	eventY1 = touchevent.getY();
                         break;   
                case MotionEvent.ACTION_MOVE:
                	break;
                case MotionEvent.ACTION_UP:
            	  	float eventX2 = touchevent.getX();
            	  	float eventY2 = touchevent.getY();

                	  if ((Math.abs(eventX2 - eventX1)) > Math.abs(eventY2 - eventY1)) {
                                if (eventX2 > eventX1)   //Left to right
                                {  
                                	 if ((LaunchMode == 11) || (LaunchMode == 3)) MoveInText(true);
                                }
                                else    //Right to left
                                {  
                                 if ((LaunchMode == 11) || (LaunchMode == 3)) MoveInText(false);
                                	if (LaunchMode == 12) {
                                		mPlayer.seekTo(0);
                                		int mDur = mPlayer.getDuration();
                                    	int mElapsed=mPlayer.getCurrentPosition();
                                    	Read_Text.setText(milliSecondsToTimer(mElapsed)+" - "+milliSecondsToTimer(mDur));
                                	}
                              }
                            }else {
                                 if (eventY2 > eventY1) 
                                        {  
                                	  if (LaunchMode == 12) {
                                		  ToggleMediaPlayer();
                                	  } else {
                                           ReadText(MoveMode,false);
                                	  }
                                        }
                                 }
                        break;
                default:
                        return false;
          }
          return true;
  }
  
  /**
   * Position where the current gesture started, read on ACTION_UP.
   */
  private float eventX1=0,eventY1=0;

  /**
   * Flushes anything being spoken and passes no "done" utterance id, so onUtteranceCompleted
   * ignores this speech.
   */
  public void say(String strIn) {
	  talker.speak(strIn, TextToSpeech.QUEUE_FLUSH, null);
  }
  }
