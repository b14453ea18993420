import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteRenderer
{
    public void pause(){}
    
    Graphics graphics = null;
    
    public void clearScreen()
    {
       //clear screen to black
       if(true){
           graphics.setColor(0);
           graphics.fillRect ( 0, 0, 240, 320 );
           return;
       }
    }

    /** implement device independent sprite code for rendering to screen */
    SpriteRenderer(StackAttack4 mainClass)
    {

    }

    /** registered sprite sets */
    SpriteSet[] spriteSets = new SpriteSet[18];
    /** add set to array of pointers */
    public int addSpriteSet(SpriteSet set)
    {
        //find next empty slot
        int i = 0;
        int spriteSetsLen = spriteSets.length;
        for(; i < spriteSetsLen; i++)
        {
            if(spriteSets[i] == null)
            {
                //add new set
                spriteSets[i] = set;
                break;
            }
        }
        //return either index or -1 for error
        return (i >= spriteSetsLen) ? -1 : i;
    }
    /** remove sprite set from array*/
    public void removeSpriteSet(int setHandle)
    {
        //clear reference
        if(setHandle == -1) return;
        // The handle is not range-checked, and any instance still naming this set index will fail
        // in renderInstance.
        spriteSets[setHandle] = null;
    }

    /** default built in recycling system */
    SpriteInstance[] instances = new SpriteInstance[162];
    int instanceCount = 0;
    SpriteInstance[] pool = new SpriteInstance[162];
    int poolCount = 0;
    /** get sprite instance from array, unassigned to set */
    public SpriteInstance obtainInstance()
    {
        //get sprite instance object out of the pool and return it
        SpriteInstance instance = null;
        SpriteInstance[] srcInstances = pool;
        //find an active object in the pool
        if(poolCount > 0)
        {
            //look for active object from pool
            int srcInstanceLen = srcInstances.length;
            for(int i = 0; i < srcInstanceLen; i++)
            {
                //got one!
                if(srcInstances[i] != null)
                {
                    //remove from pool, prepare for return
                    instance = srcInstances[i];
                    // Taking an object leaves a gap; callers scan for free slots rather than
                    // relying on poolCount as an end index.
                    srcInstances[i] = null;
                    poolCount--;
                    break;
                }
            }
        }
        if(instance == null) instance = new SpriteInstance();
        // Pooled objects keep old state, so every field is reset before reuse whether or not the
        // object was new.
        instance.setIndex = 0;
        instance.x = 0;
        instance.y = 0;
        instance.spriteIndex = 0;
        instance.frame = 0;
        instance.tick = 0;
        instance.tickLimit = 0;
        instance.flags = 0;
        return instance;
    }

    /** add to array, returns index or -1 for out of space */
    public int addInstance(SpriteInstance instance)
    {
        SpriteInstance[] dstInstances = instances;
        //find next free slot
        int i = 0;
        int instanceLen = instances.length;
        for(; i < instanceLen; i++)
        {
            if(dstInstances[i] == null)
            {
                dstInstances[i] = instance;
                instanceCount++;
                break;
            }
        }
        // A full array returns -1 and the instance is not stored, so instanceCount is unchanged.
        if(i >= instanceLen) i = -1;
        return i;
    }

    /** accept index rather than object */
    public int recycleInstance(int hInstance)
    {
        if(hInstance == -1) return hInstance;

        int i = 0;
        int dstInstanceLen = pool.length;
        SpriteInstance[] dstInstances = pool;
        for(; i < dstInstanceLen; i++)
        {
            //recycle this empty slot
            if(dstInstances[i] == null)
            {
                // Moves the object into the pool and frees its slot in instances; on a full pool
                // nothing moves and the instance stays live.
                dstInstances[i] = instances[hInstance];
                instances[hInstance] = null;
                instanceCount--;
                poolCount++;
                break;
            }
        }
        //out of space, fail return -1
        if(i >= dstInstanceLen) i = -1;
        // Returns the pool slot used, not the freed instance index.
        return i;
    }

    /** allocate pool space for specific amount */
    public void ensurePoolSize(int iMinSize)
    {
        int flength = pool.length;
        SpriteInstance[] pool_ = pool;
        int i = 0;
        // Fills until the pool holds one more than asked for; if the pool has no free slot left
        // the loop never ends, since i is not reset.
        while(poolCount < (iMinSize + 1))
        {
            for(; i < flength; i++)
            {
                if(pool_[i] == null)
                {
                    pool_[i] = new SpriteInstance();
                    poolCount++;
                    break;
                }
            }
        }
    }

    public void fillScreen(int color)
    {
        graphics.setColor(color);
        graphics.fillRect(0,0,240,320);
    }



    public int offsetX = 0, offsetY = 0;
/** setCamera(offset x, offset y, offset z) */
    public void setCamera(int x, int y, int z)
    {
        //store negated values
        offsetX = x; offsetY = y;
        // Offsets are stored negated so renderInstance can add them to world positions; z is
        // ignored.
        offsetX *= -1;
        offsetY *= -1;
    }

    /** Helper functions */
    boolean isOnScreen(SpriteSet set, int x, int y)
    {
        // Bounds use the fixed 240 by 320 area, not the real screen size.
        return (x <= 240) &&
               (x + set.width >= 0) &&
               (y <= 320) &&
               (y + set.height >= 0);
    }

    void drawInstance(SpriteSet set, SpriteInstance instance, int x, int y, int z)
    {
        //determine frame index in sprite set
        Graphics g = graphics;
        Sprite sprt = (Sprite)set.images[instance.spriteIndex];
        // The row within a frame group advances every frames[frame][3] ticks, so a tick of 7 with
        // a row value of 3 picks row 2; a zero in that column throws.
        int frameRow = instance.tick / set.frames[instance.frame][3];
        // Groups sit frameStride apart, so with a stride of 6, group 2 at row 1 gives raw frame
        // 13.
        int oframe = (instance.frame * set.frameStride) + frameRow;
        //skip frames outside the sprite
        if(oframe < 0 || oframe >= sprt.getRawFrameCount())
            return;
        sprt.setFrame(oframe);
        sprt.setRefPixelPosition(x, y);
        sprt.paint(g);
    }

    void initSprites(SpriteSet set)
    {//on first run, uses first image to set frame or sprite size.
        boolean bFirstFrame = true;
        int flength = set.images.length;
        for(int i = 0; i < flength; i++)
        {
            Image image = (Image)set.images[i];
            if(image != null)
            {
                if(bFirstFrame)
                {
                    //sprite size cannot be set per image
                    if(set.frameStride == 0)
                        set.width  = image.getWidth();
                    else
                        set.width  = image.getWidth() / set.frameStride;
                    if(set.frames.length == 0)
                        set.height = image.getHeight();
                    else
                        set.height = image.getHeight() / set.frames.length;
                    bFirstFrame = false;
                }
                // The Image slot is replaced by a Sprite, so drawInstance may cast these entries
                // only after prepareSprites has run.
                Sprite sprite = new Sprite(image, set.width, set.height);
                set.images[i] = sprite;
            }
        }
    }

    public void renderInstance(int hInstance)
    {
        SpriteInstance instance = instances[hInstance];

        int x = instance.x;
        int y = instance.y;

        // Bit 0x1 marks instances drawn relative to the camera; without it x and y are screen
        // positions.
        if((instance.flags & 0x1) != 0)
        {
            x += offsetX;
            y += offsetY;
        }

        // Only type 0 draws anything; other types are accepted and skipped.
        switch(spriteSets[instance.setIndex].type)
        {
            case 0:   //SPINNER 2D

                SpriteSet set = spriteSets[instance.setIndex];

                // Bit 0x4 asks for culling against the screen before drawing.
                if((instance.flags & 0x4) != 0)
                {
                    //only draw when on screen
                    if(isOnScreen(set, x, y))
                        drawInstance(set, instance, x, y, 0);
                }
                else
                   drawInstance(set, instance, x, y, 0);
                break;
            case 1:   //ROTATOR 2D
                break;
            case 2:   //ROTATOR 3D
                break;
            case 3: //BILLBOARD
                break;
            case -1: //SOLID MESH - CHANGES TYPE
                break;
        }
    }

    void prepareSprites(SpriteSet set)
    {
        switch(set.type)
        {
            case 0: //SPINNER
                initSprites(set);
                break;
            case 1: //ROTATOR 2D
                break;
            case 2: //ROTATOR 3D
                break;
            case -1: //SOLID MESH
                break;
        }
    }



    int getSpriteWidth(SpriteSet set)
    {
        int result = 0;
        switch(set.type)
        {
            case 0: //SPINNER
                result= set.width; break;
            case 1: //ROTATOR 2D
                // Only spinner sets report a size; every other type gives 0.
                result = 0;
                break;
            case 2: //ROTATOR 3D
                result = 0;
                break;
             case 3: //BILLBOARD
                break;
            case -1: //SOLID MESH
                result = 0;
                break;
        }
        return result;
    }

    int getSpriteHeight(SpriteSet set)
    {
        int result = 0;
        switch(set.type)
        {
            case 0: //SPINNER
                result = set.height; break;
            case 1: //ROTATOR 2D
                result = 0;
                break;
            case 2: //ROTATOR 3D
                result = 0;
                break;
                case 3: //BILLBOARD
                break;
            case -1: //SOLID MESH
                result = 0;
                break;
        }
        return result;
    }

    //sets the type and allocates the image arrays of the set
    void allocateSpriteSet(SpriteSet set, int hSpriteType,  int iNumImages)
    {
        set.type = hSpriteType;
        // Replaces any earlier image arrays, so images set before this call are lost.
        set.images = new Object[iNumImages];
        set.imageOffsets = new int[iNumImages];
    }

    public void setFrameImage(SpriteSet set, int hFrameIndex, int oImageOffset, int hLinkedSprite, Image img)
    {
        switch(set.type)
        {
            case 0: //SPINNER
                //put image in data
                set.images[hFrameIndex] = img;
                set.imageOffsets[hFrameIndex] = oImageOffset;
                break;
            case 3:
            case 1:     //ROTATOR
            case 2:
            case -1: //SOLID
                break;
        }
    }

    public void setFrames(SpriteSet set, int[][] input)
    {
        //store frame table, sum up cells and find the widest row
        set.frames = input;
        for(int i = 0; i < set.frames.length; i++)
        {
            // Each row contributes columns times rows of cells; the widest row sets the stride
            // between groups.
            int width = (set.frames[i][1] * set.frames[i][2]);
            // frameCount and frameStride only grow here, so a second call on the same set adds to
            // the old totals.
            set.frameCount += width;
            if(width > set.frameStride)
                set.frameStride = width;
        }
    }
}
