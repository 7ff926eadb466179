/*
 * A sprite that plays its frame sequence once, one frame each FRAME_TIME ms, stays on the last
 * frame, and is drawn centred on a point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SkidMark extends Sprite
{
    // Every frame shows for the same number of ms.
    public static final int FRAME_TIME = 100;
    public int phase;

    public SkidMark(Image sheet, int frameSize)
    {
        super(sheet, frameSize, frameSize);
    }

    public SkidMark(SkidMark other)
    {
        super(other);
    }

    public void update(long dt)
    {
        phase = (int)(phase + dt);
        // At most one frame advances per call: a dt of 250 ms takes phase from 250 down to 150,
        // and that remainder carries the next frames on later calls.
        if (phase >= FRAME_TIME && getFrame() < getFrameSequenceLength() - 1)
        {
            phase -= FRAME_TIME;
            nextFrame();
        }
    }

    public boolean isFinished()
    {
        // On the last frame phase is no longer cut back, so this turns true once it reaches
        // FRAME_TIME there.
        return getFrame() == getFrameSequenceLength() - 1 && phase >= FRAME_TIME;
    }

    public void setPhase(int ms)
    {
        phase = ms;
    }

    public void draw(Graphics g, int dx, int dy)
    {
        if (!isVisible())
            return;
        // The frame is centred on the position, moved by (dx, dy).
        g.translate(dx - getWidth() / 2, dy - getHeight() / 2);
        paint(g);
        g.translate(getWidth() / 2 - dx, getHeight() / 2 - dy);
    }
}
