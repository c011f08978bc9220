/*
 * Builds an in-memory library of audio tracks from MediaStore queries and answers static lookups
 * against it. generateTrackLists runs loadAllTracks once, then sorts by artist, copies the result
 * into sortedTracks and records the count. loadAllTracks queries each volume once per category
 * flag, plus video rows without a height, and hands each result to addNewTracks, which appends
 * only tracks the list does not already contain. refreshTrackLists repeats the load and re-sorts
 * only when the size changed. All of this state is static and shared, so lookups see an empty
 * library until a generate or refresh has run, and again after reset.
 */
package app.tracks;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.zennerel.model.Track;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import app.metadata.MetadataFetcher;

import app.sort.ArtistSortSettings;

import kotlin.text.StringsKt;


import kotlin.comparisons.ComparisonsKt;

/**
 * All list and count state is static, so every instance and the static methods share one library. The
 * Context is only used to run MediaStore queries.
 */
public final class TracksListGenerator {
    private final String tag;
    private final Context context;
    /**
     * Set only by refreshTrackLists, to the size before its reload; reset leaves it unchanged.
     */
    private static int previousTrackCount = 0;
    private static int trackCount = 0;
    /**
     * Guards generateTrackLists so the MediaStore load runs once, until reset or
     * setGenerated(false) clears it.
     */
    private static boolean generated = false;
    /**
     * The master list, which only grows through addNewTracks; getDurationAt, indexOfTrackPath and
     * the find methods search it.
     */
    private static ArrayList<Track> tracks = new ArrayList<>();
    /**
     * A separate list holding the same Track objects as tracks after a generate or refresh; the
     * playlist lookups and getRandomPlaylistTrack read this one.
     */
    private static ArrayList<Track> sortedTracks = new ArrayList<>();

    public TracksListGenerator(Context context) {
        this.tag = "TracksListGenerator";
        this.context = context;
    }

    /**
     * Uses Track's equals through contains, so a file returned by several category queries is
     * added once, as is a repeat within foundTracks itself. Each check is a linear scan, so the
     * cost grows with the product of both sizes.
     */
    private final void addNewTracks(ArrayList<Track> foundTracks) {
        for (Track track : foundTracks) {
            if (!tracks.contains(track)) {
                tracks.add(track);
            }
        }
    }

    /**
     * Returns the rows whose flag column is non-zero, such as "is_podcast != 0" for mediaType
     * "is_podcast", or an empty list if anything throws.
     */
    private final ArrayList<Track> queryAudioFiles(String mediaType, Uri volumeUri) {
        Cursor cursor;
        ArrayList<Track> fileTracks = new ArrayList<>();
        try {
            String selection = mediaType + " != 0";
            // The cursor reads below go by position, so indexes 0 to 6 must stay in this order.
            String[] projection = {"_id", "title", "_data", "duration", "_size", "artist", "album"};

            try {
                // ContentResolver.query may also return null, and a failed query leaves cursor
                // null, so both cases skip the loop and return an empty list.
                cursor = context.getContentResolver().query(
                        volumeUri, projection, selection,
                        null, null
                );
            } catch (Exception e) {
                Log.d(tag, "Something went wrong, error: " + e.getMessage());
                cursor = null;
            }

            while (cursor != null && cursor.moveToNext()) {
                long idInDatabase = cursor.getLong(0);
                String trackName = cursor.getString(1);
                String trackPath = cursor.getString(2);
                int trackLength = cursor.getInt(3);

                long size = cursor.getLong(4);
                String artist = cursor.getString(5);
                String album = cursor.getString(6);
                // Worked out before the path check, so skipped rows still pay for it.
                long bitrate = calculateBitrate(trackLength, size);

                // A row without a path is skipped. A null title, artist or album stays null.
                if (trackPath == null) continue;
                // Kotlin's trim returns a CharSequence, hence the toString; only leading and
                // trailing whitespace is removed.
                trackName = trackName != null ? StringsKt.trim(trackName).toString() : null;
                artist = artist != null ? StringsKt.trim(artist).toString() : null;
                album = album != null ? StringsKt.trim(album).toString() : null;
                fileTracks.add(new Track(idInDatabase, null, trackName, trackPath, trackLength, artist, album, null,
                        "N/A", "N/A", bitrate, ""
                ));
            }
            if (cursor != null)
                cursor.close();
            return fileTracks;
        } catch (Exception e) {
            Log.d(tag, "Error while getting audio files for media type: " + mediaType);
            return new ArrayList<>();
        }
    }

    /**
     * Works like queryAudioFiles, but reads one more column, height, at index 7, and uses it to
     * pick out audio-only entries.
     */
    private final ArrayList<Track> queryVideoFiles(Uri volumeUri) {
        Log.d(tag, "Getting files for mediaType: videos (that could be audios)!");
        ArrayList<Track> fileTracks = new ArrayList<>();
        try {
            String selection = MediaStore.Video.Media.DATA + " != 0";
            String[] projection = {"_id", "title", "_data", "duration", "_size", "artist", "album", "height"};

            Cursor cursor;
            try {
                cursor = context.getContentResolver().query(volumeUri, projection, selection, null, null);
            } catch (Exception e) {
                Log.d(tag, "Something went wrong, error: " + e.getMessage());
                cursor = null;
            }

            while (cursor != null && cursor.moveToNext()) {
                long idInDatabase = cursor.getLong(0);
                String trackName = cursor.getString(1);
                String trackPath = cursor.getString(2);
                int trackLength = cursor.getInt(3);
                long size = cursor.getLong(4);
                String artist = cursor.getString(5);
                String album = cursor.getString(6);
                // Read as a string so that a missing value comes back null and the check below can
                // test it.
                String height = cursor.getString(7);
                long bitrate = calculateBitrate(trackLength, size);

                // Only entries without a picture height are taken as audio
                if (height == null && trackPath != null) {
                    trackName = trackName != null ? StringsKt.trim(trackName).toString() : null;
                    artist = artist != null ? StringsKt.trim(artist).toString() : null;
                    album = album != null ? StringsKt.trim(album).toString() : null;
                    fileTracks.add(new Track(idInDatabase, null, trackName, trackPath,
                            trackLength, artist, album, null, "N/A",
                            "N/A", bitrate, ""
                    ));
                }
            }
            if (cursor != null)
                cursor.close();
            return fileTracks;
        } catch (Exception e) {
            Log.d(tag, "Error while getting audio files for media type: videos (that could be audios)!");
            return new ArrayList<>();
        }
    }

    /**
     * Gives the rate in kilobits per second: kilobytes divided by seconds, times 8. For example,
     * 4,000,000 bytes over 240,000 ms gives 3906.25 / 240 × 8 ≈ 130.2, truncated to 130 before
     * rounding.
     */
    private final long calculateBitrate(int duration, long fileSizeInBytes) {
        // Float conversion keeps the divisions below from truncating early as integer division
        // would.
        float durationInMillis = duration;
        float sizeInBytes = fileSizeInBytes;

        // A zero or negative duration or size yields 0, which also avoids a division by zero.
        if (durationInMillis > 0 && sizeInBytes > 0) {
            long bitrate = (long) (sizeInBytes / 1024 / (durationInMillis / 1000) * 8);
            try {
                // Any exception from the rounding step also yields 0.
                return MetadataFetcher.Companion.roundToBitrate(bitrate);
            } catch (Exception e) {
                return 0L;
            }
        }
        return 0;
    }

    private final void loadAllTracks() {
        // MediaStore.getExternalVolumeNames exists from API 29, so older devices search only the
        // single external content URI and skip the audiobook and recording flags.
        if (Build.VERSION.SDK_INT >= 29) {
            Set<String> externalVolumeNames = MediaStore.getExternalVolumeNames(context);
            for (String volumeName : externalVolumeNames) {
                Log.d(tag, "Searching in volume: " + volumeName);
                Uri audioFiles = MediaStore.Audio.Media.getContentUri(volumeName);
                addNewTracks(queryAudioFiles("is_music", audioFiles));
                addNewTracks(queryAudioFiles("is_drm", audioFiles));
                addNewTracks(queryAudioFiles("is_audiobook", audioFiles));
                addNewTracks(queryAudioFiles("is_podcast", audioFiles));

                // The is_recording column exists only from API 31.
                if (Build.VERSION.SDK_INT >= 31) {
                    addNewTracks(queryAudioFiles("is_recording", audioFiles));
                }

                addNewTracks(queryAudioFiles("is_download", audioFiles));
                addNewTracks(queryAudioFiles("is_favorite", audioFiles));

                Uri videoFiles = MediaStore.Video.Media.getContentUri(volumeName);
                addNewTracks(queryVideoFiles(videoFiles));
            }
        } else {
            Uri audioFiles = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            addNewTracks(queryAudioFiles("is_music", audioFiles));
            addNewTracks(queryAudioFiles("is_drm", audioFiles));
            addNewTracks(queryAudioFiles("is_podcast", audioFiles));
            addNewTracks(queryAudioFiles("is_download", audioFiles));
            addNewTracks(queryAudioFiles("is_favorite", audioFiles));
            Uri videoFiles = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            addNewTracks(queryVideoFiles(videoFiles));
        }
    }

    /**
     * Sets the shared artist sort setting before sorting, so that setting and the list order
     * agree.
     */
    public void generateTrackLists() {
        if (!generated) {
            loadAllTracks();

            ArtistSortSettings.setCurrentSort(ArtistSortSettings.ArtistSortOption.ARTIST);
            // Collections.sort is stable, so tracks with equal artists keep the order the queries
            // added them in.
            if (tracks.size() > 1)
                Collections.sort(tracks, new ArtistComparator());

            // A copy, so later reordering of either list does not affect the other.
            sortedTracks = new ArrayList<>(tracks);

            trackCount = tracks.size();
            generated = true;
        }
    }

    /**
     * Because addNewTracks never removes anything, the size can only stay the same or grow. Tracks
     * whose files have gone stay in the list, and an equal size skips the re-sort.
     */
    public void refreshTrackLists() {
        previousTrackCount = tracks.size();
        loadAllTracks();

        if (previousTrackCount != tracks.size()) {
            ArtistSortSettings.setCurrentSort(ArtistSortSettings.ArtistSortOption.ARTIST);
            // New tracks were appended at the end, so this sort puts them in artist order.
            if (tracks.size() > 1)
                Collections.sort(tracks, new ArtistSortComparator());

            sortedTracks = new ArrayList<>(tracks);

            trackCount = tracks.size();
            generated = true;
        } else {
            Log.d(tag, "No new tracks found, no need to recreate track lists!");
        }
    }

    /**
     * Kotlin's compareValues puts a null artist before any non-null one and compares the rest
     * case-sensitively with String.compareTo.
     */
    public static final class ArtistComparator implements Comparator<Track> {
        @Override
        public final int compare(Track first, Track second) {
            return ComparisonsKt.compareValues(first.getArtist(), second.getArtist());
        }
    }

    /**
     * Compares exactly as ArtistComparator does.
     */
    public static final class ArtistSortComparator implements Comparator<Track> {
        @Override
        public final int compare(Track first, Track second) {
            return ComparisonsKt.compareValues(first.getArtist(), second.getArtist());
        }
    }

        /**
         * A new list, but the Track objects inside it are shared with the library.
         */
        public static ArrayList<Track> getTracksCopy() {
            return new ArrayList<>(tracks);
        }

        /**
         * Indexes tracks, not sortedTracks, and throws for a position outside the list.
         */
        public static String getDurationAt(int position) {
            if (tracks.get(position).getDuration() != null) {
                return String.valueOf(tracks.get(position).getDuration());
            }
            return "0";
        }

        /**
         * The counter reaches the list size only when no track matched, which maps to -1; tracks
         * with a null playlist id never match.
         */
        public static int indexOfIdInPlaylist(long id) {
            ArrayList<Track> sortedTracks = getSortedTracks();
            int i = 0;
            for (Track track : sortedTracks) {
                Long idInPlaylist = track.getIdInPlaylist();
                if (idInPlaylist != null && idInPlaylist.longValue() == id) {
                    break;
                }
                i++;
            }
            return i == sortedTracks.size() ? -1 : i;
        }

        public static int indexOfPathInPlaylist(String trackPath) {
            return indexOfPath(trackPath, getSortedTracks());
        }

        public static int indexOfTrackPath(String trackPath) {
            // A null path, such as one read from a stored playlist's JSON, throws instead of
            // matching nothing.
            Objects.requireNonNull(trackPath, "trackPath");
            return indexOfPath(trackPath, tracks);
        }

        /**
         * Objects.equals lets a null path match a track whose path is null; the returned index is
         * a position in the list passed in.
         */
        private static int indexOfPath(String path, ArrayList<Track> tracks) {
            int i = 0;
            for (Track track : tracks) {
                if (Objects.equals(track.getPath(), path)) {
                    break;
                }

                i++;
            }

            return i == tracks.size() ? -1 : i;
        }

        /**
         * Returns the first track with that id, or null when none has it.
         */
        public static Track findTrackById(long id) {
            int i = 0;
            for (Track track : tracks) {
                if (track.getId() == id) {
                    break;
                }
                i++;
            }

            return i == tracks.size() ? null : tracks.get(i);
        }

        /**
         * Compares only the last two path segments: "/storage/emulated/0/Music/Album/song.mp3" and
         * "/sdcard/Music/Album/song.mp3" both end in "Album" and "song.mp3", so they match. A path
         * with no slash has one segment and throws on the parent-folder read. The external path is
         * split again on every iteration, and an empty library returns null without splitting it.
         */
        public static Track findTrackByFilePath(String externalAudioFilePath) {
            int i = 0;
            // Tracks match when file name and parent folder are equal
            for (Track track : tracks) {
                List<String> trackPathSplit = StringsKt.split(track.getPath(),
                        new String[]{"/"}, false, 0);

                String trackFileName = trackPathSplit.get(trackPathSplit.size() - 1);
                String trackParentFolder = trackPathSplit.get(trackPathSplit.size() - 2);
                List<String> externalTrackPathSplit = StringsKt.split(externalAudioFilePath, new String[]{"/"}, false, 0);

                String externalTrackFileName = externalTrackPathSplit.get(externalTrackPathSplit.size() - 1);
                String externalTrackParentFolder = externalTrackPathSplit.get(externalTrackPathSplit.size() - 2);

                if (Objects.equals(trackFileName, externalTrackFileName)
                        && Objects.equals(trackParentFolder, externalTrackParentFolder))
                    break;

                i++;
            }
            return i == tracks.size() ? null : tracks.get(i);
        }

        /**
         * For "Music/Album/song.mp3" the search text becomes "/Album/song.mp3". A path that starts
         * with a slash or has none is used whole. contains matches the text anywhere in a listed
         * path, not only at its end, and the first match in list order wins.
         */
        public static Track findTrackBySuffix(String trackPath, ArrayList<Track> tracksList) {
            CharSequence sequence = trackPath;

            int i = 0;

            boolean hasInnerSlash = trackPath.indexOf("/") > 0;
            Track track = null;

            // Match on the part of the path from the first slash on
            if (hasInnerSlash)
                sequence = trackPath.subSequence(trackPath.indexOf("/"), trackPath.length());

            for (Track listedTrack : tracksList) {
                if (listedTrack.getPath().contains(sequence)) {
                    break;
                }
                i++;
            }

            if (i != tracksList.size())
                track = tracksList.get(i);

            return track;
        }

        /**
         * Each track is equally likely; a null or empty list gives null.
         */
        public static Track getRandomTrack(ArrayList<Track> tracks) {
            return (tracks == null || tracks.size() <= 0) ? null : tracks.get(new Random().nextInt(tracks.size()));
        }

        /**
         * Null is returned when sortedTracks is empty, or when it is null after
         * setSortedTracks(null).
         */
        public static Track getRandomPlaylistTrack() {
            if (getSortedTracks() != null && getSortedTracks().size() > 0) {
                Random random = new Random();
                ArrayList<Track> sortedTracks = getSortedTracks();
                int index = random.nextInt(sortedTracks.size());
                return sortedTracks.get(index);
            }
            return null;
        }

        public static int getPreviousTrackCount() {
            return TracksListGenerator.previousTrackCount;
        }

        public static int getTrackCount() {
            return TracksListGenerator.trackCount;
        }

        public static boolean isGenerated() {
            return TracksListGenerator.generated;
        }

        public static ArrayList<Track> getSortedTracks() {
            return TracksListGenerator.sortedTracks;
        }

        /**
         * Clears both lists in place, so any caller holding a list from getSortedTracks sees it
         * empty too. The next generateTrackLists reloads from MediaStore.
         */
        public static void reset() {
            tracks.clear();
            sortedTracks.clear();
            setTrackCount(0);
            setGenerated(false);
        }

        public static void setTrackCount(int count) {
            TracksListGenerator.trackCount = count;
        }

        public static void setGenerated(boolean generated) {
            TracksListGenerator.generated = generated;
        }

        /**
         * Stores the caller's list itself, not a copy; the next generate or refresh replaces it
         * with a fresh copy of tracks.
         */
        public static void setSortedTracks(ArrayList<Track> sortedTracks) {
            TracksListGenerator.sortedTracks = sortedTracks;
        }
}
