/*
 * Records one voice note for a report entry, stores it as MP3 bytes through SqlManager, and lets
 * the user play, pause or delete it. The record/play button first checks microphone permission.
 * With no stored audio, it starts a background thread that reads 8 kHz mono PCM, encodes it with
 * LAME into a temporary file and saves that file once isRecording turns false. With stored audio,
 * the same button drives a MediaPlayer fed from a cache file. A separate TimerThread updates the
 * mm:ss label each second, keeps the reached second when interrupted so paused playback can resume
 * counting, and ends a recording with a beep after 180 ticks. Worker threads post view changes to
 * the main looper and share the flags isRecording, playing, paused and lastStoppedSeconds.
 */
package de.dortabex.ui.easydialog;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.devspark.appmsg.AppMsg;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;

import de.dortabex.R;
import de.dortabex.activities.BaseActivity;
import de.dortabex.models.ReportAudio;
import de.dortabex.persistence.SqlManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;

/**
 * Each instance is bound to one builders entry; the holder field points at the views that
 * getElementView last bound, and every listener and worker thread reaches the views through it.
 */
public class EDAudioElement implements EDElement {

    /**
     * Used for inflating, dialogs, permission requests, main-looper handlers, the asset beep and
     * the cache directory for playback files.
     */
    private Activity context;

    private int type;
    private int buildersEntryId;

    private LayoutInflater inflater;
    private ViewHolder holder;

    /**
     * playing is true while a play tap has the player running; paused tells the next play tap to
     * resume the existing player instead of rebuilding it from savedAudio.
     */
    public boolean playing = false;
    private boolean paused = false; //for pause


    /**
     * Shared by capture, the LAME input and output rates, the 10-second sample buffer and the
     * duration estimate in updateTime.
     */
    private int RECORDER_SAMPLERATE = 8000;
    public Thread recordingThread;
    public boolean shouldContinue =true;
    /**
     * Null means the button records; non-null switches the row to playback and shows the delete
     * button.
     */
    private ReportAudio savedAudio = null;

    public Thread timerThread;
    /**
     * Written by an interrupted TimerThread and read by the next one and by startCounter; 0 means
     * the next count starts at 1.
     */
    volatile int lastStoppedSeconds = 0;

    /**
     * MP3 written while recording and read back by saveMP3InDatabase; it is deleted only after a
     * successful save.
     */
    private String TMP_FILE_PATH = BaseActivity.getExternalStorage() + "/effortstate.mp3";
    private static final String TAG = "EDAudioElement";

    // androidLame
    AndroidLame androidLame;
    /**
     * Capture and encoding objects are created anew by each startRecording run and released or
     * closed at its end; only the recording thread touches them.
     */
    AudioRecord audioRecord;
    int minBuffer;
    FileOutputStream outputStream;

    /**
     * Loads any stored recording for the entry so a bound view starts in play mode; exceptions
     * from the lookup or the button setup are ignored, and savedAudio stays null if the lookup
     * itself failed.
     */
    public EDAudioElement(Activity context, int type, int buildersEntryId){
        this.context = context;
        this.type = type;
        this.buildersEntryId = buildersEntryId;

        inflater = LayoutInflater.from(context);
        try {
            savedAudio = getSavedAudio(buildersEntryId);
            initDeleteButton(holder);
        }catch (Exception e){
        }

    }

    /**
     * Asks for the whole permission set, including RECORD_AUDIO, under request code 123; from
     * Android 13 the media-specific read permissions replace the storage ones. The call does not
     * wait for the answer, so the user taps again after granting.
     */
    private void requestPermissions(){
        // Si tiene Android 13 o más se usa esto
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {

            ActivityCompat.requestPermissions(this.context, new String[]{
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            }, 123);

        } else { // para versiones anteriores se usan estos

            ActivityCompat.requestPermissions(this.context, new String[]{
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            }, 123);

        }
    }

    /**
     * Gibt die View dieses Elements zurück.
     *
     * @param convertView
     */
    @Override
    public View getElementView(View convertView) {
        View ret;
        View view = convertView;
        // View-holder reuse: a fresh layout gets a ViewHolder stored as its tag, a recycled one
        // hands its holder back, and either way this element's holder field is repointed to that
        // row.
        if (view == null) {
            ViewGroup canvasView = (ViewGroup) this.inflater.inflate(R.layout.ed_audioelement, null);
            ret = canvasView;
            this.holder = new ViewHolder((TextView) canvasView.findViewById(R.id.text_label),
                    (TextView) canvasView.findViewById(R.id.text_value),
                    (ImageButton) canvasView.findViewById(R.id.delete_button),
                    (ImageButton) canvasView.findViewById(R.id.record_play_stop_button));
            canvasView.setTag(this.holder);
        } else {
            ret = view;
            this.holder = (ViewHolder) view.getTag();
        }
        // Mode, icon and stored duration are reapplied on every bind, since a recycled view may
        // still show earlier state.
        initDeleteButton(holder);
        updateTime(holder);

        // Listeners are set on every bind, replacing those attached to the same buttons before.
        holder.delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("");
                builder.setMessage(R.string.msg_delete_audio);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Stop playback
                        if (mp != null && mp.isPlaying()){
                            mp.stop();
                        }
                        // Clearing paused and the counter returns the element to idle, so the next
                        // play tap rebuilds the player from scratch.
                        paused = false;
                        lastStoppedSeconds = 0;
                        updateTime(holder);

                        // Delete
                        if(savedAudio != null){
                            SqlManager.getInstance().deleteReportAudio(savedAudio);

                            // Clearing savedAudio and switching the button back to the microphone
                            // icon are posted, so they run after this dialog handler returns.
                            Handler handler = new Handler(context.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    savedAudio = null;
                                    initDeleteButton(holder);
                                }
                            });


                        }
                    }
                });
                builder.setNegativeButton(R.string.no, null);
                builder.show();
            }
        });

        holder.record_play_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /*
                    Requirement! Check permissions!
                 */
                if(ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
                // Without RECORD_AUDIO the tap only triggers the permission request; nothing is
                // recorded or played.
                requestPermissions();
                }else
                if(savedAudio == null) {
                    final ImageButton btn = (ImageButton) v;
                    // Starting: the counter starts, any earlier recording thread is dropped, and
                    // isRecording is set before the new thread starts, because startRecording
                    // loops only while isRecording is true and would otherwise exit at once.
                    if (isRecording == false) {
                        startCounter();
                        if (recordingThread != null) {
                            recordingThread.interrupt();
                            recordingThread = null;
                            isRecording = false;
                        }

                        recordingThread = new Thread() {
                            @Override
                            public void run() {
                                startRecording();
                            }
                        };
                        isRecording = true;
                        recordingThread.start();
                        btn.setImageResource(R.drawable.ic_stop);
                        btn.setBackgroundResource(R.drawable.background_autotextelement_button_recording);
                    } else {
                        // Stopping: interrupting the timer freezes the label, and stopRecording
                        // clears isRecording so the recording thread leaves its loop, flushes the
                        // encoder and saves the file.
                        if (timerThread != null)
                            timerThread.interrupt();
                        btn.setImageResource(R.drawable.ic_microphone);
                        btn.setBackgroundResource(R.drawable.background_autotextelement_button);
                        stopRecording();
                    }


                }else {
                    final ImageButton button = (ImageButton) v;

                    // Not paused means playRecording starts from the beginning; paused means the
                    // existing player resumes and the counter continues from lastStoppedSeconds,
                    // which TimerThread stored when the pause interrupted it.
                    if(playing == false) {
                        playing = true;
                        button.setImageResource(R.drawable.ic_pause);
                        try {
                            if(savedAudio != null) {
                                if(paused == false) { // if sound has not been paused: play the audio again
                                    playRecording(savedAudio, button);
                                }else{  // on pause sound: continue
                                    if (mp != null) {
                                        startCounter();
                                        mp.start();
                                        holder.delete_button.setEnabled(false);
                                        holder.delete_button.setVisibility(View.GONE);

                                        final ImageButton finalButton = button;
                                        // On completion the button returns to play, delete
                                        // reappears and the label shows the stored duration;
                                        // paused is cleared so the next tap restarts from the
                                        // start.
                                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mediaPlayer) {
                                                finalButton.setImageResource(R.drawable.ic_play);
                                                finalButton.setBackgroundResource(R.drawable.background_autotextelement_button);
                                                lastStoppedSeconds = 0;      // counter since zero

                                                holder.delete_button.setEnabled(true);
                                                holder.delete_button.setVisibility(View.VISIBLE);

                                                playing = false;
                                                paused = false;
                                                updateTime(holder);

                                            }
                                        });

                                        paused = false;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // pause audio
                    }else {
                        // Pausing keeps the player and sets paused so the next tap resumes it;
                        // interrupting the timer makes TimerThread store the second it reached.
                        holder.delete_button.setEnabled(true);
                        holder.delete_button.setVisibility(View.VISIBLE);

                        playing = false;
                        paused = true;          // sound is paused

                        button.setImageResource(R.drawable.ic_play);
                        button.setBackgroundResource(R.drawable.background_autotextelement_button);

                        if (mp != null) {
                            try {
                                mp.pause();

                                if (timerThread != null)
                                    timerThread.interrupt();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        return ret;
    }

    // Audio Buttons
    private void initDeleteButton(ViewHolder holder) {
        // Switches the row between its two modes: with stored audio delete shows and the main
        // button plays, without it delete hides and the main button records; updateTime then shows
        // the stored duration or 00:00.
        if (this.savedAudio != null) {
            holder.delete_button.setVisibility(View.VISIBLE);
            holder.record_play_button.setImageResource(R.drawable.ic_play);

        } else {
            holder.delete_button.setVisibility(View.GONE);
            holder.record_play_button.setImageResource(R.drawable.ic_microphone);
        }
        updateTime(holder);
    }


    /**
     * Player for the stored recording; each playRecording replaces it, and the pause and resume
     * branches and the TimerThread check use it.
     */
    public MediaPlayer mp;

    public synchronized void playRecording(ReportAudio audio, final ImageButton button) {
        try {
            // MediaPlayer is given a file URI, so the stored bytes are first written to a
            // temporary cache file named after the entry and audio id.
            File tmpFile = File.createTempFile("sound_" + audio.getBuildersEntryId() + "_" + audio.getId(), ".mp3", context.getCacheDir());
            try {
                FileOutputStream fos = new FileOutputStream(tmpFile);
                try {
                    fos.write(audio.getRecording());
                } finally {
                    fos.close();
                }

                // Any previous player is released first so only one playback player is held.
                if (mp != null) {
                    mp.release();
                    mp = null;
                }
                mp = MediaPlayer.create(context.getApplicationContext(), Uri.fromFile(tmpFile));
            } finally {
                // The temporary file is deleted in finally, whether or not creation succeeded;
                // MediaPlayer.create has already prepared the player from it by then.
                tmpFile.delete();
            }
            try {
                // MediaPlayer.create returns an already prepared player, so this prepare can throw
                // IllegalStateException, which is ignored.
                mp.prepare();
            } catch (IllegalStateException e) {

            }
            holder.delete_button.setEnabled(false);
            holder.delete_button.setVisibility(View.GONE);

            final ImageButton button2 = button;
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    button2.setImageResource(R.drawable.ic_play);
                    button2.setBackgroundResource(R.drawable.background_autotextelement_button);

                    lastStoppedSeconds = 0;      // counter since zero

                    holder.delete_button.setEnabled(true);
                    holder.delete_button.setVisibility(View.VISIBLE);

                    updateTime(holder);         // shows counter

                    playing = false;
                    paused = false;
                }
            });

            // Playback always counts from zero: with lastStoppedSeconds at 0 the new TimerThread
            // shows 1 after the first second.
            lastStoppedSeconds = 0;      // counts since 0
            startCounter();

            mp.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //Voicerecorder
    private void startRecording() {
        shouldContinue = true;
        // Runs on recordingThread. It captures 16-bit mono PCM at 8000 Hz with an AudioRecord
        // buffer twice the platform minimum.
        minBuffer = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBuffer * 2);

        // buffer holds 10 seconds of samples (8000 × 10 = 80000 shorts); mp3buffer is sized 7200 +
        // 80000 × 2 × 1.25 = 207200 bytes as room for one encode or flush output.
        short[] buffer = new short[RECORDER_SAMPLERATE * 10];
        byte[] mp3buffer = new byte[(int) (7200 + (buffer.length * 2 * 1.25))];
        try {
            outputStream = new FileOutputStream(new File(TMP_FILE_PATH));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }


        // Same 8000 Hz in and out, so no resampling; 32 kbit/s is 4000 bytes per second, which
        // matches the divisor in updateTime's duration estimate.
        androidLame = new LameBuilder()
                .setInSampleRate(RECORDER_SAMPLERATE)
                .setOutChannels(1)
                .setOutBitrate(32)
                .setOutSampleRate(RECORDER_SAMPLERATE)
                .build();


        int bytesRead = 0;
        int bytesEncoded = 0;

        try {
            audioRecord.startRecording();
        } catch (Exception e) {
            e.printStackTrace();
        }


        while (isRecording) {
            // Each pass reads up to minBuffer samples and passes the same mono buffer as left and
            // right channel; only encoded bytes are written. A negative read is an error code and
            // ends the loop through stopRecording, while zero just loops again.
            bytesRead = audioRecord.read(buffer, 0, minBuffer);

            if (bytesRead > 0) {
                bytesEncoded = androidLame.encode(buffer, buffer, bytesRead, mp3buffer);

                if (bytesEncoded > 0) {
                    try {
                        outputStream.write(mp3buffer, 0, bytesEncoded);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (bytesRead < 0) {
                stopRecording();
            }

        }


        // flush drains frames LAME still holds after the loop; without it the tail of the
        // recording would not reach the file.
        int outputMp3buf = androidLame.flush(mp3buffer);

        if (outputMp3buf > 0) {
            try {
                outputStream.write(mp3buffer, 0, outputMp3buf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        IOUtils.closeQuietly(outputStream);

        // The timer is interrupted, the recorder stopped only if it initialized and then released,
        // and the encoder closed before the file is stored.
        if (timerThread != null)
            timerThread.interrupt();

        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
            audioRecord.stop();
        audioRecord.release();

        androidLame.close();

        isRecording = false;
        // Saving runs on this recording thread; saveMP3InDatabase posts only the switch to play
        // mode to the main looper.
        saveMP3InDatabase();
    }


    /**
     * Shows lastStoppedSeconds at once, then replaces any running TimerThread with a new one,
     * which resumes from that value when it is nonzero.
     */
    private synchronized void startCounter() {
        updateTime(holder, lastStoppedSeconds);
        shouldContinue = true;

        if (timerThread != null) {
            timerThread.interrupt();
            timerThread = null;
        }

        timerThread = new Thread(new TimerThread());
        timerThread.start();
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean recording) {
        isRecording = recording;
    }

    /**
     * volatile because the UI, timer and recording threads all read or write it, and the recording
     * loop must see the write that stops it.
     */
    public volatile boolean isRecording = false;
    /**
     * Called from the UI thread, from the recording thread after a failed read, or from the timer
     * thread via playEndSound, so view changes are posted to the main looper. Clearing isRecording
     * is what ends startRecording's loop; saving then follows on the recording thread.
     */
    public void stopRecording() {
        isRecording = false;
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (holder != null && holder.delete_button != null)
                    holder.delete_button.setBackgroundResource(R.drawable.background_autotextelement_button);
                if (holder != null && holder.record_play_button != null)
                    holder.record_play_button.setBackgroundResource(R.drawable.background_autotextelement_button);
            }
        });


        if (timerThread != null)
            timerThread.interrupt();

        // Nulling recordingThread makes playEndSound ignore this recording, and the reset counter
        // makes the next recording start at 1.
        lastStoppedSeconds = 0;
        timerThread = null;
        recordingThread = null;
        isRecording = false;

        // Posted after the button reset; with no savedAudio yet the label shows 00:00 until
        // saveMP3InDatabase posts the new recording.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (holder != null)
                    updateTime(holder);
            }
        });
    }

    /**
     * Saves the recorded audio to database
     */
    private void saveMP3InDatabase() {
        // Reads the whole temporary MP3 into memory, and an empty file stores nothing. A new row
        // gets id -1, while an existing savedAudio passes its own id on; state is 1, and date and
        // time are both the current moment.
        Log.i(TAG,"Save in Database");
        InputStream is = null;
        try {
            File mp3File = new File(TMP_FILE_PATH);
            is = new FileInputStream(mp3File);
            byte[] bytes = IOUtils.toByteArray(is);

            ReportAudio audio = new ReportAudio();
            if (bytes != null && bytes.length > 0) {
                Date now = new Date();
                audio.setId(-1);

                if (this.savedAudio != null) {
                    audio.setId(this.savedAudio.getId());
                }
                audio.setBuildersEntryId(this.buildersEntryId);
                audio.setRecording(bytes);
                audio.setRecording_state(1);
                audio.setRecording_date(now);
                audio.setRecording_time(now);

                // The temporary file is deleted only after a successful save, and savedAudio is
                // set on the main thread so initDeleteButton switches the row to play mode; on
                // failure the row stays in record mode.
                if(saveReportAudio(audio)){
                    new File(TMP_FILE_PATH).delete();
                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            savedAudio = audio;
                            initDeleteButton(holder);

                        }
                    });

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
        }

    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public void setLayoutType(EDAdapter.EDAdapterLayoutType type) {
        // TODO: Anzeige für DetailActivity und TemplateAuswahl anpassen
    }

    /**
     * Sets time to text field
     */
    private void updateTime(ViewHolder h, int sec) {
        // Formats seconds as mm:ss with two-digit parts: 75 gives minutes 1, remainder 15, so
        // 01:15, and 605 gives 10:05. Minutes are not capped, so 6000 gives 100:00.
        String time = "00:00";
        if (sec < 10) {
            time = "00:0" + sec;
        } else if (sec >= 10 && sec < 60) {
            time = "00:" + sec;
        } else {
            int minutes = (sec / 60);
            sec = sec - (minutes * 60);

            if (minutes >= 10) {
                if (sec < 10) {
                    time = "" + minutes + ":" + "0" + sec;
                } else
                    time = "" + minutes + ":" + sec;
            } else if (sec < 10 && minutes < 10) {
                time = "" + "0" + minutes + ":" + "0" + sec;
            } else {
                time = "" + "0" + minutes + ":" + sec;
            }
        }

        h.textValue.setText(time);
    }

    private void updateTime(ViewHolder h) {
        // Showing the stored duration first stops any live counter, since a running TimerThread
        // would overwrite the label a second later.
        if (this.timerThread != null)
            this.timerThread.interrupt();

        if (savedAudio != null && savedAudio.getRecording() != null) {
            // Integer division runs first: 60000 bytes give 60000 / 8000 = 7, times 2 = 14
            // seconds, so the result is always even.
            int seconds = savedAudio.getRecording().length / (RECORDER_SAMPLERATE) * 2;

            String time = "00:00";
            if (seconds < 10) {
                time = "00:0" + seconds;
            } else if (seconds >= 10 && seconds < 60) {
                time = "00:" + seconds;
            } else {
                int minutes = (seconds / 60);
                seconds = seconds - (minutes * 60);

                if (minutes >= 10) {
                    if (seconds < 10) {
                        time = "" + minutes + ":" + "0" + seconds;
                    } else
                        time = "" + minutes + ":" + seconds;
                } else if (seconds < 10 && minutes < 10) {
                    time = "" + "0" + minutes + ":" + "0" + seconds;
                } else {
                    time = "" + "0" + minutes + ":" + seconds;
                }
            }

            h.textValue.setText(time);
        } else {
            h.textValue.setText("00:00");
        }
    }

    /*
    Code that plays a sound when audio recording ends
     */

    private class TimerThread implements Runnable {
        @Override
        public void run() {
            // Counts on its own thread, starting at 1, or at lastStoppedSeconds (then cleared)
            // when resuming. Each second it posts t to the label and increments it; after posting
            // 180 it leaves the loop.
            boolean correct = true;
            int t = 1;

            Handler handler = new Handler(context.getMainLooper());
            if(lastStoppedSeconds != 0){
                t = lastStoppedSeconds;
                lastStoppedSeconds = 0;
            }

            try {
                while (correct) {
                    Thread.sleep(1000);
                    final int theSeconds = t;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateTime(holder, theSeconds);
                        }
                    });

                    t++;

                    if (t > 180) {
                        correct = false;
                    }
                }

                // When the count ends during a recording and no playback is running, the beep ends
                // the recording.
                if (isRecording == true && (mp == null ||( mp!= null && !mp.isPlaying())))
                    playEndSound();

            } catch (Exception e) {
                // An interrupt during sleep lands here, with t as the next second to show (6 after
                // the label showed 5); it is kept for the next TimerThread unless a value is
                // already stored.
                if (lastStoppedSeconds == 0)
                    lastStoppedSeconds = t;
            }
        }

    }

    private void playEndSound() {
        try {
            // Acts only while a recording thread is registered and isRecording is true. The beep
            // uses a local MediaPlayer that shadows the mp field, leaving the playback player
            // untouched, and it releases itself on completion.
            if (recordingThread != null && isRecording) {
                AssetFileDescriptor assetFileDescriptor = context.getAssets().openFd("beep.mp3");
                MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                } finally {
                    assetFileDescriptor.close();
                }
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer beepPlayer) {
                        beepPlayer.release();
                    }
                });
                mp.prepare();

                mp.start();

                // The end notice is shown on the main thread with an AppMsg style built from 8000
                // and the info color.
                Handler handler = new Handler(context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppMsg.Style style = new AppMsg.Style(8000,
                                com.devspark.appmsg.R.color.info);

                        AppMsg.makeText(context, context.getString(R.string.msg_audio_end),
                                style).show();
                    }
                });

                // stopRecording then ends startRecording's loop, which saves the recording.
                lastStoppedSeconds = 0;
                stopRecording();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getViewType() {
        // Adapter view type taken from the enum position of CUSTOM_AUDIO.
        return EDElementType.CUSTOM_AUDIO.ordinal();
    }

    /**
     * Saves the recording to the database and links it to the entry
     *
     * @param reportAudio the recording to save
     */
    private boolean saveReportAudio(final ReportAudio reportAudio) {
        // Returns false without saving when SqlManager.hasAudioRecord() is false, the audio is
        // null or the entry is locked. An id of -1 means the save failed; otherwise the entry
        // row's progress_audio_id is set to the new id, and the update's result is returned.
        if (!SqlManager.hasAudioRecord()) {
            return false;
        }
        if (reportAudio == null) {
            return false;
        }
        if (SqlManager.getInstance().isLocked(this.buildersEntryId)) {
            return false;
        }
        int audioId = SqlManager.getInstance().saveReportAudio(reportAudio);
        if (audioId == -1) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("progress_audio_id", audioId);
        return SqlManager.getInstance().executeUpdate("entry", values, "id = "
                + String.valueOf(this.buildersEntryId));
    }

    /**
     * Returns a ReportAudio for the given entryId.
     *
     * @param entryId the entryId to get the ReportAudio for
     */
    private ReportAudio getSavedAudio(final int entryId) {
        // Returns null without querying when SqlManager.hasAudioRecord() is false, the id is not
        // positive or the entry is locked, so such entries start in record mode.
        if (!SqlManager.hasAudioRecord()) {
            return null;
        }
        if (entryId <= 0) {
            return null;
        }
        if (SqlManager.getInstance().isLocked(entryId)) {
            return null;
        }
        ReportAudio ra = SqlManager.getInstance().getReportAudioForEntry(entryId);

        return ra;
    }

    /**
     * view holder for working on the listView
     */
    private static class ViewHolder {
        final ImageButton delete_button;
        final TextView textLabel;
        final TextView textValue;
        final ImageButton record_play_button;

        private ViewHolder(TextView textLabel, TextView textValue, ImageButton delete_button, ImageButton record_play_button) {
            this.textLabel = textLabel;
            this.textValue = textValue;
            this.delete_button = delete_button;
            this.record_play_button = record_play_button;
        }
    }
}
