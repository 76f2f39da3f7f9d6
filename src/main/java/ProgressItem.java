/*
 * Draws a progress bar that is either determinate, with position out of total, or indeterminate,
 * when total is -1. In determinate mode, rotation holds position/total. In indeterminate mode,
 * rotation is an animation phase that advances on every paint, and a background task repaints the
 * item every 500 ms. That task is started on enter or when setTotal switches to -1, and it is
 * cancelled on exit or when a real total is set. Style 1 adds elapsed and remaining mm:ss labels,
 * computed from microsecond values.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public class ProgressItem extends UiItem {
    private int style = 0;
    private int total;
    private int colorId = -1;
    private int position;
    private double rotation;
    private TimerTask animationTask;

    /**
     * With total -1 the checks are skipped and the position stays 0. Otherwise total must be above
     * 0 and the position must lie between 0 and total, or IllegalArgumentException is thrown. The
     * height is the small plain font height plus the theme icon width.
     */
    public ProgressItem(int currentPosition, int total, int style)
    throws IllegalArgumentException {
        this.style = style;
        this.total = total;
        // a total of -1 marks an indeterminate (animated) bar
        if (this.total != -1) {
            if (this.total <= 0 || currentPosition<0 || currentPosition > total) {
                throw new IllegalArgumentException();
            }
            this.setPosition(currentPosition);
        }
        int h = DeviceInfo.getSmallPlainFont().getHeight() + UiTheme.iconWidth;
        super.setSize(-1, h);
        // For style 1, the color id is set to 0 through setStyle, whose parameter is a color id,
        // not the style.
        if (style == 1) {
            setStyle(0);
        }
    }

    public ProgressItem(int currentPosition, int total)
    throws IllegalArgumentException {
        this(currentPosition, total, 0);
    }

    public void setSize(int width, int height) {
        super.setSize(width, height);
        requestLayout();
    }

    public void setPosition(int position) throws IllegalArgumentException {
        // Positions outside 0..total, and every position in indeterminate mode, are ignored
        // without an error, but the owner is still repainted. Example: position 25 of total 100
        // gives rotation 0.25.
        if (total != -1 &&
        position >= 0 && position <= total) {
            this.position = position;
            rotation = ((double)position/total);
        }
        if (null != owner) {
            owner.repaint();
        }
    }

    public int getPosition() {
        return position;
    }

    public int getTotal() {
        return total;
    }

    public void paint(Graphics g, int w, int h, int availWidth, int availHeight,
    boolean focused) {
        if (total == -1) {
            // Each paint advances the phase by 1 and wraps at 100, so 99 becomes 0.
            rotation = (rotation + 1*1.0D)%100D;
            UiTheme.drawProgressBar(g, w, h, availWidth, availHeight,
            rotation, true, style, formatTime(position, style),
            formatTime(total-position, style), colorId);
        } else {
            UiTheme.drawProgressBar(g, w, h, availWidth, availHeight,
            rotation, false, style, formatTime(position, style),
            formatTime(total-position, style), colorId);
        }
    }


    // style 1 shows the microsecond value as mm:ss, other styles show no time
    private String formatTime(int us, int style) {
        String time = null;
        switch (style) {
            case 1:
                // The value is in microseconds. Example: 125,000,000 gives 125 s, which is 2 min 5
                // s and shows as "02:05". Minutes are not capped, so 6000 s shows as "100:00".
                int val = us/1000000;
                int min = val / 60;
                int sec = val % 60;
                time = (min<10?"0"+min+":":min+":")+(sec<10?"0"+sec:(""+sec));
                break;
        }
        return time;
    }

    public void setTotal(int total) {
        // Only a switch from determinate to -1 starts the animation. Any other call, including
        // setTotal(-1) while already indeterminate, takes the else branch, which cancels the
        // animation while the old total is still -1. setPosition then rechecks the current
        // position against the new total.
        if (total == -1 && getTotal() != -1) {
            this.total = -1;
            startAnimation();
            if (null != owner) {
                owner.repaint();
            }
        }
        else {
            stopAnimation();
            this.total = total;
            setPosition(position);
        }
    }

    private void startAnimation() {
        // The phase restarts at 0. Any earlier task is cancelled so only one repaint task runs,
        // and the new one starts at once and repeats every 500 ms.
        if (getTotal() == -1) {
            rotation = 0;
            if (animationTask != null) {
                animationTask.cancel(); // one repaint task at a time
            }
            SessionManager.getBackgroundTimer().schedule(animationTask = new RepaintTask(this), 0, 500);
        }
    }

    protected void onEnter() {
        startAnimation();
    }

    protected void onExit() {
        try {
            stopAnimation();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopAnimation() {
        try {
            // The task is cancelled only in indeterminate mode. If no task was ever started, the
            // resulting NullPointerException is printed and ignored.
            if (total == -1) {
                animationTask.cancel();
                rotation = 0;
                if (null != owner) {
                    owner.repaint();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isIndeterminate() {
        return total == -1;
    }

    /**
     * Sets only the color id passed to the theme; the style field set in the constructor is not
     * changed.
     */
    public void setStyle(int colorId) {
        this.colorId = colorId;
    }
}
