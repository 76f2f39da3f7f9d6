/**
 * Background thread that starts playback of the media file.
 */
class PlayerThread extends Thread {

  private final MediaPlayerScreen player;

  PlayerThread(MediaPlayerScreen player) {
    this.player = player;
  }

  public void run() {
    try {
      MediaPlayerScreen.startMediaOf(player);
      MediaPlayerScreen.setTimer(player, new PlayerProgressTask(player));
      UiTheme.getTimer().scheduleAtFixedRate(MediaPlayerScreen.getTimer(player), 0, 1000);
      MediaPlayerScreen.getVideoView(player).start();
    } catch (Exception exx) {
      SessionManager.getLogger().logError(this, "play()", exx);
    }
  }

}
