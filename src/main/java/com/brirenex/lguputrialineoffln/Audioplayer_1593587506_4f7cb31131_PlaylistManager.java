package com.brirenex.lguputrialineoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Gestisce in background il caricamento, l'espansione e il salvataggio di un oggetto della classe
 * {@link Playlist}. Lo stato delle operazioni e' persistito nelle SharedPreferences e l'esito e'
 * notificato agli altri componenti tramite broadcast locali.
 */
public class Audioplayer_1593587506_4f7cb31131_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast string below starts with this prefix plus a dot, so
     * getActionPrefix() can be used to match any of them by prefix. The preferences file also
     * takes this name.
     */
    private final static String ACTION_PREFIX =
            "com.brirenex.lguputrialineoffln.Audioplayer_1593587506_4f7cb31131.PlaylistManager";

    static private final String
            ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";

    static private final String
            ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

    static private final String
            ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    static private final String
            ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * Extra keys use a different, shorter prefix than actions. Senders and receivers must use
     * exactly these constants, or the lookup falls back to its default.
     */
    static private final String
            EXTRA_PREFIX = "com.brirenex.lguputrialineoffln.PlaylistManager";

    static private final String
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    static private final String
            EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";

    static private final String
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    
    static private final String
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";

    static private final String
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

    static private final String
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

    static private final String
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    static private final String
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    static private final String
            EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    static private final String
            BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";

    static private final String
            BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";

    static private final String
            BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";

    static private final String
            BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";

    static private final String
            BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    static private final String
            BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    /**
     * The status persisted here lets other components read it through readStatus() without binding
     * to the service.
     */
    static private final String
            PREFS_NAME = ACTION_PREFIX;

    static private final String
            PREF_STATUS = "STATUS";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.Store loader;

    private volatile Playlist.Expander expander;

    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * La playlist corrente, accessibile staticamente dagli altri componenti dell'app.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1593587506_4f7cb31131_PlaylistManager() {
        super("Audioplayer_1593587506_4f7cb31131_PlaylistManager");
    }

    /**
     * Chiamato dai componenti interessati per la creazione dell' Intent da inviare a questa
     * {@link IntentService} in modo da effettuare il caricamento di una playlist (utilizzando
     * l'azione {@link Audioplayer_1593587506_4f7cb31131_PlaylistManager#ACTION_LOAD}), senza
     * limite di eta' del file.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1593587506_4f7cb31131_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0 turns the age check in loadPlaylist off. An ACTION_LOAD intent without this extra gets
        // one day instead (24 * 60 * 60 * 1000 = 86400000).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Legge dalle SharedPreferences l'ultimo stato salvato.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Impostiamo un valore per la status finale poi restituita dal metodo...
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Qui i dati sono persistiti dagli ultimi setStatus eseguiti.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {

            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. Renaming a constant therefore breaks reading a value saved under the old
            // name.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }


        return status;

    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static boolean isExpanding(ContextWrapper context) {

        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as loading, and in isSaving as saving, because an expansion may
        // end with a save.
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Carica la playlist dal file indicato; restituisce null se il file manca, e' troppo vecchio,
     * il caricamento e' stato annullato o e' fallito.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        loader = new Playlist.Store();
        Playlist playlist = null;

        try {

            // Taken before load(), so the age includes the load time. For example, with
            // maxAgeMillis 86400000 and a file stamped 25 hours earlier, the age is 90000000,
            // which makes it STALE.
            long loadStartTime = System.currentTimeMillis();

            loader.load(this, fileName);

            // Ci sono stati errori?
            if (!loader.isCancelled() && loader.state != Playlist.Store.State.FAILED) {

                // Quanto e' 'vecchio' questo file?
                long assetAge = loadStartTime - loader.timestamp;

                // With a positive limit, a timestamp in the future (negative age) is also treated
                // as stale.
                if (maxAgeMillis > 0 && (assetAge < 0 || assetAge > maxAgeMillis)) {

                    // Siccome il file e' ritenuto troppo vecchio...
                    setStatus(PlaylistStatus.STALE);

                } else {

                    playlist = new Playlist(loader, this);

                    // Come sempre, lo Status e' aggiornato utilizzando le SharedPreferences, se
                    // tutto e' andato bene.
                    setStatus(PlaylistStatus.FRESH);

                    // This runs before onHandleIntent makes the playlist current.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException fex) {

            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException ioe) {

            ioe.printStackTrace();
            // In tutti gli altri casi di errore di I/O.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;

    }

    private void savePlaylist(Playlist playlist, String fileName) {

        boolean success = false;

        // A null or empty name skips saving and ends in ERROR_SAVING plus an error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.Store(playlist);

            try {

                loader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);
                success = true;

                // Sent only after SAVED is stored, so receivers reading the status see SAVED.
                broadcastPlaylistSaved(fileName);

            } catch (IOException ioe) {

                ioe.printStackTrace();
            }
        }

        if (!success) {
            // This must precede broadcastError, which puts the status field into the intent.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus status) {

        this.status = status;
        // The field and the preference are always updated together. commit() writes synchronously,
        // so readStatus on another thread sees the value once this returns.
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Bisogna solo tener presente che 'status' sara' gia' stato valorizzato
        // prima di richiamare questo metodo...
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1593587506_4f7cb31131_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Set local field.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Annulla il loader se onDestroy avviene mentre un'operazione e' in corso.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.state == Playlist.Store.State.PENDING
                || loader.state == Playlist.Store.State.RUNNING)) {

            loader.state = Playlist.Store.State.CANCELLED;
        }

        // Annulla l'expander se onDestroy avviene mentre l'espansione e' in corso.
        if (expander != null
                && (expander.state == Playlist.Expander.State.PENDING
                || expander.state == Playlist.Expander.State.RUNNING)) {

            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Gestisce le azioni:
     *
     * <ol>
     * <li>{@link #ACTION_LOAD}: carica la playlist dal file indicato</li>
     * <li>{@link #ACTION_EXPAND}: espande la playlist corrente con le risorse indicate ed
     * eventualmente la salva</li>
     * <li>{@link #ACTION_SAVE}: salva la playlist corrente</li>
     * </ol>
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the single worker thread, one intent at a time, in arrival order.
        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                String fileName = null;

                // LOADING is set before the name is validated, so an empty name goes from LOADING
                // to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L); // un giorno, in millisecondi.

                if (fileName == null || "".equals(fileName)) {
                    // Errore!
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // Checked after loading returns. A cancel that arrived meanwhile reports
                // CANCELLED_LOADING even if a playlist was built, and that playlist is not made
                // current.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;

                }

                // Se il caricamento e' riuscito, la playlist diventa quella corrente e lo si
                // notifica con un broadcast Intent.
                if (playlist != null) {

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);

                } else {

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status here tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING if the store was cancelled or failed.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist current = currentPlaylist;
                Playlist expanded = null;

                if (current == null) {
                    // Errore e uscita...
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                    return;
                }

                // All four resource ids are required. The default 0 makes getStringArray throw
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // True only if the flag is set and the name is not empty. A null name passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                String playlistId = current.id;

                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;

                } else {

                    // Attraverso questo oggetto faremo l'accesso allo store delle risorse a livello
                    // di applicazione, che e' quello che ci interessa.
                    Resources res = getResources();

                    if (res != null) {

                        // Costruiamo un nuovo oggetto Expander per l'oggetto dal quale ci dobbiamo
                        // 'espandere'...
                        expander = new Playlist.Expander(current.id, current.name);

                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionResId);
                        String[] trackTypes = res.getStringArray(trackTypeResId);

                        // The expander keeps the metadata of the current playlist; only the
                        // track data comes from the resources.
                        expander.folder = current.folder;
                        expander.language = current.language;
                        expander.category = current.category;
                        expander.version = current.version;

                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

                if (expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;

                } else if (expanded != null) {

                    // Si', grande successo!
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notificare al servizio AudioService l'espansione della playlist.
                    AudioService.onPlaylistExpanded(current);

                    // La playlist espansa diventa quella corrente e lo si notifica con un
                    // broadcast Intent.
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expanded;

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Salvataggio, se richiesto.
                    if (save) {

                        // Runs after the EXPANDED broadcast, so the status moves on to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        savePlaylist(expanded, fileName);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // A null currentPlaylist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);

                return;
            }

            // L'annullamento e' gestito in onStartCommand.
            if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * We use this method (called for every Intent that is sent to <b>startService</b>) simply to
     * set the cancelled flag to <b>true </b>if the Intent carries the cancel action, cancelling
     * loader and expander and stopping the service.
     *
     * The Intent is then queued by the superclass for {@link #onHandleIntent(Intent)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (loader != null) {

                loader.state = Playlist.Store.State.CANCELLED;
            }

            if (expander != null) {

                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
