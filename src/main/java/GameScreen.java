import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable
{
    private StackAttack4 game;
    public int frameDelay;
    public int mode;
    public boolean running;
    public boolean drawing;
    Thread thread = null;
    private long elapsed;
    private long lastFrameTime;

    public static int screenWidth, screenHeight, screenArea=0;

    /** Constructor. */
    public GameScreen(StackAttack4 game, int p_frameDelay, int p_mode)
    {
        super(false);
        setFullScreenMode(true);
        // The renderer draws into this canvas's off-screen buffer, so it must be set before any
        // draw call.
        game.renderer.graphics = getGraphics();
        this.game = game;
        frameDelay = p_frameDelay;
        mode = p_mode;
    }

   int lastKey;
   public int getLastKey(){return lastKey;}
    /** Called from game to start the loop */
    public void startLoop(boolean p_running, boolean p_drawing)
    {
        // An old loop is asked to stop and given 100 ms; it is not joined, so it may still finish
        // its frame when the new thread starts, and then ends as it is no longer the loop thread.
        if (thread != null)
        {
            running = false;
            drawing = false;
            //wait for old thread to stop running
            try
            {
                Thread.sleep(100);
            }
            catch (Exception e) {}
            finally
            {
            }
        }

        //set control values
        running = p_running;
        drawing = p_drawing;

        //create new thread
        thread = new Thread(this);
        thread.start();
    }

    public void paint(Graphics g)
    {
        super.paint(g);
    }

    //map keys
    protected void keyPressed (int keyCode)
    {
        lastKey = keyCode;
        // Bit 0x1000 marks a game-loop screen; without it a key release ends a waiting screen
        // instead.
        if ((mode & 0x1000) != 0)
        {
            game.onKeyPressed(keyCode);
        }
    }


    protected void keyRepeated (int keyCode)
    {
        lastKey = keyCode;
        if ((mode & 0x1000) != 0)
        {
            game.onKeyPressed(keyCode);
        }
    }

    protected void keyReleased (int keyCode)
    {
        if ((mode & 0x1000) != 0)
        {
            lastKey = 0;
            game.onKeyReleased(keyCode);
        }
        // otherwise wake the waiting screen thread
        else
        {
            // Mode 4 is what the waiting screen passes on, with 0x400 added, once woken by a key.
            mode = 4;
            synchronized(this)
            {
                this.notifyAll();
            }
        }
    }

    public void run()
    {
        if ((mode & 0x1000) != 0)
        {
            do
            {
                if (drawing)
                {
                    game.update();
                    game.draw(game.renderer.graphics);
                    flushGraphics();
                }

                //pause for specific time period
                elapsed = System.currentTimeMillis() - lastFrameTime;
                // Sleeps only the rest of the frame time, so a slow frame starts the next one at
                // once.
                if (elapsed < game.frameTime)
                {
                    try
                    {
                        Thread.sleep(game.frameTime - elapsed);
                    }
                    catch (Exception e) {}
                }
                lastFrameTime = System.currentTimeMillis();
            }
            while (running && thread == Thread.currentThread());
        }
        else
        {
            synchronized(this)
            {
                game.draw(game.renderer.graphics);
                flushGraphics();
                try
                {
                    //wait
                    this.wait(frameDelay);
                }
                catch(Exception e){}
            }
            //hand the mode on to the game
            game.switchScreen(mode | 0x400, false);
        }
    }

    public void hideNotify()
    {
        game.pause();
    }

    public void showNotify()
    {
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // Extra pixels beyond 240 by 320; negative on smaller screens.
        screenArea = (screenWidth * screenHeight) - (240 * 320);

        //resume the game
        game.resume();
    }

}
