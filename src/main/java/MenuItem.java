/**
 * Mutable list row; frameIndex chooses which of the frames is shown.
 */
public final class MenuItem {
	public byte kind;
	public TextBlock[] frames;
	public short actionType;
	public short actionParam;
	public boolean enabled = true;
	public int frameIndex = 0;
}
