/**
 * Holds a sprite frame's data in public fields; the constructor sets position, size and three byte
 * arrays, while the other fields stay null, false or zero until callers assign them.
 */
public class SpriteFrame
{

	public SpriteFrame(int x, int y, int width, int height, byte pixelData[], byte maskData[], byte paletteData[])
	{
		this.x = x;
		this.y = y;
		frameWidth = width;
		frameHeight = height;
		// The arrays are kept by reference, not copied, so later changes the caller makes to them
		// show in this frame.
		this.pixelData = pixelData;
		this.maskData = maskData;
		this.paletteData = paletteData;
	}

	public int x;
	public int y;
	public int frameWidth;
	public int frameHeight;
	public byte pixelData[];
	public byte maskData[];
	public byte paletteData[];
	public byte alphaData[];
	public boolean flipped;
	public int frameCount;
	public int frameDelay;
	public int frameIndex;
	public int loopCount;
	public int duration;
}
