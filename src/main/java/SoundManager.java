/*
 * Keeps one MMAPI Player per row of a fixed sound table, creating and prefetching players from /s/
 * resources, then starting, stopping and rewinding them by sound id. play maps an id to its row,
 * stops any row of lower priority, and then starts the player either directly or by starting an
 * UpdateThread. startPlayer refuses to start while the last started player is still in the STARTED
 * state. The static helpers at the end give other classes access to the table, the current row and
 * the private load and start methods.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's sounds using JSR-135 (MMAPI).
 */
public class SoundManager
{
    /**
     * Rows are looked up by column 0, and column 1 forms the resource name, so row 8 reads
     * /s/9.mid. Every row here is a preloaded MIDI that plays once, is kept after playing, runs on
     * the calling thread and has priority 0.
     */
    private byte[][] sounds = {
        // id, file number, preload (1), keep player after playing (1),
        // type (MIDI(6), iMelody(7), AMR(10)), loop count (<0 = forever),
        // unused, play on a separate thread (1), priority
        {0,0,1,1,6,0,0,0,0},
        {1,1,1,1,6,0,0,0,0},
        {2,2,1,1,6,0,0,0,0},
        {3,3,1,1,6,0,0,0,0},
        {4,4,1,1,6,0,0,0,0},
        {5,5,1,1,6,0,0,0,0},
        {6,6,1,1,6,0,0,0,0},
        {7,7,1,1,6,0,0,0,0},
        {8,9,1,1,6,0,0,0,0},
        {9,11,1,1,6,0,0,0,0},
        {10,12,1,1,6,0,0,0,0},
    };

    /**
     * Holds one Player per table row, indexed by row rather than by id. A null entry means the row
     * has no player yet or its player was dropped after playing.
     */
    Object[] players = new Object[sounds.length];

    /**
     * currentIndex is the row chosen by the latest play call, and getCurrentIndex reads it.
     * playingIndex is the row most recently started; it is 0 until something plays.
     */
    private int currentIndex, playingIndex;

    //============
    // Constructor
    //============
    public SoundManager() {
        // Pre-load load==1 sounds
        for(int i=0; i<sounds.length; i++) {
            // Column 2 is 1 in every row, so all eleven players are created and prefetched here,
            // and play normally goes straight to startPlayer.
            if(sounds[i][2]==1)loadPlayer(i);
        }
    }

    //=====
    // play
    //=====
    public void play(int id) {
        // A volume setting of zero or less makes play return before the id is even looked up.
        if(StackAttack4.settings[1]<=0)return;
        currentIndex = indexOf(id);
        if(currentIndex<0)return;

        // Stops every row whose priority is below the new sound's, so with all priorities at 0
        // nothing is stopped. stop expects an id, and passing the loop index works only because
        // each row's id equals its index.
        for(int i=0; i<players.length; i++) {
            if(sounds[i][8]<sounds[currentIndex][8]) {
                stop(i);
            }
        }

        // Column 7 is 0 in every row, so this table never takes the thread branch.
        if(sounds[currentIndex][7]==1) {
            // Play on a separate thread
            (new UpdateThread(this)).start();
        }
        else if(sounds[currentIndex][2]==1) {
            startPlayer(currentIndex);
        }
        else {
            // A row that was not preloaded, or whose player was dropped after playing, gets a new
            // player created just before it is started.
            loadPlayer(currentIndex);
            startPlayer(currentIndex);
        }
    }

    //=====
    // stop
    //=====
    public void stop(int id) {
        int index = indexOf(id);
        if(index<0)return;

        stopAndRewind(index);
    }

    //========
    // release
    //========
    public void release(int id) {
        onRelease(id);
    }

    private void onRelease(int id) {

    }

    //==============
    // stopAndRewind
    //==============
    private void stopAndRewind(int index) {
        // Only MIDI, iMelody and AMR rows can hold players. Other types do nothing, and any
        // exception from stop or setMediaTime is ignored.
        switch(sounds[index][4]) {
            case 6: // MIDI
                case 7: // iMelody
                    case 10: // AMR
                        if(players[index]==null)break;
                        Player player = (Player)players[index];
                        try {
                            player.stop();
                            player.setMediaTime(0);
                        } catch(Exception e) {}
                        break;
        }
    }

    //===========
    // loadPlayer
    //===========
    private void loadPlayer(int index) {
        if(players[index]!=null)return;
        String fileExtension = null;
        String mimeType = null;
        switch(sounds[index][4]) {
            case 6: // MIDI
                fileExtension = ".mid";
                mimeType = "audio/midi";
                break;
            case 7: // iMelody
                fileExtension = ".iml";
                mimeType = "audio/imelody";
                break;
            case 10: // AMR
                fileExtension = ".amr";
                mimeType = "audio/amr";
                break;
        }

        // This check also rejects a row of unknown type, for which the switch chose no extension
        // or MIME type.
        if(players[index]!=null||fileExtension==null||mimeType==null)return;


        // For example, row 9 (id 9) reads /s/11.mid.
        InputStream in = getClass().getResourceAsStream("/s/"+sounds[index][1]+fileExtension);

        try {
            players[index] = Manager.createPlayer(in,mimeType);
            if(players[index]!=null)((Player)players[index]).prefetch();
        } catch(Exception e) {
            // The stream is closed only when creation or prefetch throws. On success it is left
            // open for the player to read.
            try { in.close(); } catch(Exception e1) {}
        }

    }

    //============
    // startPlayer
    //============
    private void startPlayer(int index) {
        switch(sounds[index][4]) {
            case 6: // MIDI
                case 7: // iMelody
                    case 10: // AMR
                        if(players[index]==null)break;

                        // The call ends silently when there is no player, when the player is not
                        // PREFETCHED, or when the last started player is still STARTED. The loop
                        // count is 1 plus column 5, or -1 (endless in MMAPI) when column 5 is
                        // negative, so 0 plays once and 2 plays three times.
                        Player player = (Player)players[index];
                        if(player.getState()!=Player.PREFETCHED)break;

                        // Don't start while the last started sound is still playing
                        if(players[playingIndex]!=null&&
                                ((Player)players[playingIndex]).getState()==Player.STARTED)break;

                        // Set the repeat count
                        if(sounds[index][5]<0)player.setLoopCount(-1);
                        else player.setLoopCount(1+sounds[index][5]);

                        try {
                            // The level comes straight from settings[1]. If the control lookup or
                            // start throws, the error is swallowed and playingIndex keeps its old
                            // row.
                            VolumeControl volumeControl= (VolumeControl)player.getControl("VolumeControl");
                            volumeControl.setLevel(StackAttack4.settings[1]);
                            player.start();
                            playingIndex = index;
                        } catch(Exception e) {}

                        // A row with column 3 set to 0 drops its player after starting, so its
                        // next play must create a new one.
                        if(sounds[index][3]==0) {
                            players[index] = null;
                        }
                        break;
        }
    }

    //=======
    // indexOf
    //=======
    private int indexOf(int id) {
        // Linear search over column 0. It returns -1 for an unknown id, which play and stop both
        // ignore.
        for(int i=0; i<sounds.length; i++) {
            if(sounds[i][0]==id)return i;
        }
        return -1;
    }

    /**
     * Returns the table array itself rather than a copy, so changes made through it change this
     * manager's sounds.
     */
    static byte[][] getSounds(SoundManager manager) {
        return manager.sounds;
    }

    static int getCurrentIndex(SoundManager manager) {
        return manager.currentIndex;
    }

    static void startPlayer(SoundManager manager, int index) {
        manager.startPlayer(index);
    }

    static void loadPlayer(SoundManager manager, int index) {
        manager.loadPlayer(index);
    }
}
