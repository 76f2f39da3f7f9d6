/**
 * Background thread that starts playback of the media file.
 */
class PlayerThread extends Thread {

  private final MediaPlayerScreen player;

  PlayerThread(MediaPlayerScreen player) {
    this.player = player;
  }

  /**
   * startMedia runs first, then the progress task every 1000 ms with no initial delay, then the
   * video view. Any Exception is logged, so a failure in startMedia skips both the timer and the
   * video start.
   */
  public void run() {
    try {
      player.startMedia();
      player.timer = new PlayerProgressTask(player);
      UiTheme.getTimer().scheduleAtFixedRate(player.timer, 0, 1000);
      player.videoView.start();
    } catch (Exception exx) {
      SessionManager.getLogger().logError(this, "play()", exx);
    }
  }

}
