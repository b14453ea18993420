public class SpriteSet
{
    //set type
    public int type = 0;
    //sprite textures
    public Object[]images = null;
    public int[]imageOffsets = null;
    //frame data
    public int[][]frames = null;
    /**
     * Distance in raw frames between frame groups, set from the widest row.
     */
    public int frameStride = 0;
    public int frameCount = 0;
    //sprite data
    public int width = 0, height = 0;
}
