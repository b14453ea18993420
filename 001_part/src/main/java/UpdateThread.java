class UpdateThread extends Thread
{
private final SoundManager target;
UpdateThread(SoundManager tg){
    target = tg;
}

public void run()
{

    // Column 2 of the current sound entry equal to 1 means it can start without prefetching first.
    int current = target.getSounds()[target.getCurrent()][2];
        if(current == 1)
        {
            target.startAt(target.getCurrent());
        }
        else
        {
            target.prefetchAt(target.getCurrent());
            target.startAt(target.getCurrent());
        }

}
}
