/**
 * One placed sprite: which set and image it shows, where, and its animation state.
 */
public class SpriteInstance
{
    //index of the set in SpriteRenderer.spriteSets
    public int setIndex;
    /**
     * x and y give the sprite's reference pixel. When flag 1 is set, renderInstance adds the
     * camera offset first.
     */
    public int x, y;
    //image within the set
    public int spriteIndex;
    //frame-group row of the set's frame table
    public int frame;
    //counter within the group; the column is tick / frames[frame][3]
    public int tick;
    //tick limit of the running animation
    public int tickLimit;
    //1 = drawn relative to the camera, 4 = culled against the screen
    public int flags;
}
