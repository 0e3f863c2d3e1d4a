/*
 * Exercises the playlist manager only through its action intents and extras, the way the app
 * starts it, with Host running the service's worker. Results are read from three places: the
 * persisted status from readStatus, the static current playlist, and the local broadcasts
 * collected for loaded, not-loaded and error outcomes. Several tests first build a real playlist
 * file with expandAndSave. It loads a hand-written seed as the current playlist, then expands it
 * with the bundled resource arrays and saves it.
 */
package com.brirenex.lguputrialineoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The playlist manager, run as Android runs an IntentService, through its actions and extras.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  private static final String ACTION = "com.brirenex.lguputrialineoffln.Audioplayer_1593587506_4f7cb31131.PlaylistManager.";
  private static final String EXTRA = "com.brirenex.lguputrialineoffln.PlaylistManager.extra.";

  private final Host host = new Host();
  /**
   * Field initializers run in declaration order, so host exists before these listeners are
   * registered. They catch broadcasts from the first start onward.
   */
  private final List<Intent> loaded = host.listen(ACTION + "broadcast.PLAYLIST_LOADED");
  private final List<Intent> notLoaded = host.listen(ACTION + "broadcast.PLAYLIST_NOT_LOADED");
  private final List<Intent> errors = host.listen(ACTION + "broadcast.ERROR");

  @After
  public void tearDown() {
    host.close();
  }

  private PlaylistStatus status() {
    return Audioplayer_1593587506_4f7cb31131_PlaylistManager.readStatus(host.app);
  }

  private Intent load(String fileName) {
    return Audioplayer_1593587506_4f7cb31131_PlaylistManager.createLoadIntent(host.app, fileName);
  }

  private Intent action(String action) {
    return new Intent(ACTION + "action." + action, null, host.app,
        Audioplayer_1593587506_4f7cb31131_PlaylistManager.class);
  }

  private Intent expand() {
    return action("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
  }

  // Loads a playlist file written by hand, then expands it with the bundled arrays and saves it.
  private void expandAndSave(String fileName) throws Exception {
    FileOutputStream out = host.app.openFileOutput("seed.json", 0);
    // The seed has an id and a name but no tracks, and a timestamp of 0; its id "bundled" is what
    // later loads report.
    out.write("{\"timestamp\":0,\"id\":\"bundled\",\"name\":\"Bundled\",\"tracks\":[]}".getBytes("UTF-8"));
    out.close();
    host.start(load("seed.json"));
    // Expanding works on the current playlist, so the seed must have been loaded first.
    host.start(expand().putExtra(EXTRA + "FILENAME", fileName)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
  }

  @Test
  public void expandingWithTheBundledArraysMakesTheirTracksAndSavesAFileThatLoadsFresh() throws Exception {
    List<Intent> expanded = host.listen(ACTION + "broadcast.PLAYLIST_EXPANDED");
    List<Intent> saved = host.listen(ACTION + "broadcast.PLAYLIST_SAVED");
    expandAndSave("bundled.json");

    assertEquals(1, expanded.size());
    assertEquals(1, saved.size());
    assertEquals(PlaylistStatus.SAVED, status());
    assertFalse(Audioplayer_1593587506_4f7cb31131_PlaylistManager.isSaving(host.app));
    Playlist playlist = Audioplayer_1593587506_4f7cb31131_PlaylistManager.getCurrentPlaylist();
    // The bundled arrays give two tracks; the second has file "track_2.mp3" and title "Track 2".
    assertEquals(2, playlist.tracks.size());
    assertEquals("track_2.mp3", playlist.tracks.get(1).file);
    assertEquals("Track 2", playlist.tracks.get(1).title);

    // With the static playlist cleared, the two tracks checked below can only come from the saved
    // file.
    Audioplayer_1593587506_4f7cb31131_PlaylistManager.setCurrentPlaylist(null);
    host.start(load("bundled.json"));

    assertEquals(PlaylistStatus.FRESH, status());
    assertEquals("bundled", loaded.get(loaded.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(2, Audioplayer_1593587506_4f7cb31131_PlaylistManager.getCurrentPlaylist().tracks.size());
  }

  @Test
  public void aFileOlderThanTheMaximumAgeIsStale() throws Exception {
    expandAndSave("old.json");
    // Sleeping 5 ms puts the save at least that far in the past, well beyond the 1 ms maximum age
    // given below.
    Thread.sleep(5);

    host.start(load("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));

    assertEquals(PlaylistStatus.STALE, status());
    assertEquals("STALE", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void aLoadWithoutAUsableFileIsNotLoaded() throws Exception {
    // No file named missing.json was ever written.
    host.start(load("missing.json"));
    assertEquals(PlaylistStatus.NOT_FOUND, status());

    // An empty file name fails as a load error; by this point exactly one ERROR has been
    // broadcast.
    host.start(load(""));
    assertEquals(PlaylistStatus.ERROR_LOADING, status());
    assertEquals(1, errors.size());

    // A file that is not a playlist leaves the status at LOADING.
    FileOutputStream out = host.app.openFileOutput("junk.json", 0);
    out.write("not a playlist".getBytes("UTF-8"));
    out.close();
    host.start(load("junk.json"));
    assertTrue(Audioplayer_1593587506_4f7cb31131_PlaylistManager.isLoading(host.app));

    // Two of the three loads broadcast PLAYLIST_NOT_LOADED, none broadcast LOADED, and no playlist
    // became current.
    assertEquals(2, notLoaded.size());
    assertTrue(loaded.isEmpty());
    assertNull(Audioplayer_1593587506_4f7cb31131_PlaylistManager.getCurrentPlaylist());
  }

  @Test
  public void expandWithoutACurrentPlaylistAndSaveOfNoPlaylistAreErrors() {
    // No playlist is current, since Host's constructor cleared it, so expanding fails.
    host.start(expand());
    assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

    // SAVE also fails with no current playlist, and each of the two failures broadcasts one ERROR.
    host.start(action("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
    assertEquals(PlaylistStatus.ERROR_SAVING, status());
    assertEquals(2, errors.size());
  }

  @Test
  public void aCancelDuringALoadEndsItCancelled() throws Exception {
    expandAndSave("cancel.json");
    Audioplayer_1593587506_4f7cb31131_PlaylistManager.setCurrentPlaylist(null);

    // Delivering without running leaves the load queued on the worker, so CANCEL arrives before
    // the load is carried out.
    host.deliver(load("cancel.json"));
    host.deliver(action("CANCEL"));
    host.run();

    assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    assertNull(Audioplayer_1593587506_4f7cb31131_PlaylistManager.getCurrentPlaylist());
  }
}
