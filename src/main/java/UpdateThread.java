/**
 * Plays the current sound of a SoundManager on its own thread: entries whose third value is 1 are
 * started at once, and any other entry is loaded first.
 */
class UpdateThread extends Thread
{
private final SoundManager target;
UpdateThread(SoundManager manager){
    target = manager;
}

public void run()
{

    int preload = SoundManager.getSounds(target)[SoundManager.getCurrentIndex(target)][2];
        if(preload == 1)
        {
            SoundManager.startPlayer(target, SoundManager.getCurrentIndex(target));
        }
        else
        {
            // Any value other than 1, including 0, is loaded here before being started.
            SoundManager.loadPlayer(target, SoundManager.getCurrentIndex(target));
            SoundManager.startPlayer(target, SoundManager.getCurrentIndex(target));
        }

}
}
