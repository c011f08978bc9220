/*
 * Turns an artist's top tracks and top albums into display rows. Each name becomes an HTML link to
 * a YouTube search for "artist - name", and counts get US digit grouping. Both builders catch any
 * exception and return an empty list, so a caller gets either every row or none. fromHtml turns
 * such link markup into styled text, and isUnknownOrEmpty tests for placeholder values.
 */
package app.artist.details;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.zennerel.core.artist_track_info_puller.models.ArtistDetails;
import com.zennerel.core.artist_track_info_puller.models.ArtistDetailsTopAlbum;
import com.zennerel.core.artist_track_info_puller.models.ArtistDetailsTopTrack;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public abstract class ArtistDetailsFormatter {
  public static final Companion Companion = new Companion();

  public static final class Companion {
    private Companion() {
    }

    public final Spanned fromHtml(String html) {
      return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * The null test comes first, so length() is never called on null; true for null, the empty
     * string or the literal "<unknown>".
     */
    public final boolean isUnknownOrEmpty(String entity) {
      return (
        entity == null ||
        "<unknown>".equals(entity) ||
        entity.length() == 0
      );
    }

    public final ArrayList<ArtistDetailsTopTrack> buildTopTracks(ArtistDetails currentArtistDetails) {
      ArrayList<ArtistDetailsTopTrack> retVal = new ArrayList<>();

      try {
        // The size is read once, but getTopTracks() is called again for each field; a null list
        // throws here and is caught, which yields an empty result.
        int max = currentArtistDetails.getTopTracks().size();

        for (int i = 0; i < max; i++) {
          String trackName = currentArtistDetails.getTopTracks().get(i).getName();
          // Query and link text are escaped so quotes or tags in names keep the link intact.
          String trackNameFormatted =
            "<a href='https://www.youtube.com/results?search_query=" +
            URLEncoder.encode(currentArtistDetails.getArtist() + " - " + trackName, "UTF-8") + "'>" +
            TextUtils.htmlEncode(String.valueOf(trackName)) + "</a>";
          // BigInteger parses digit strings of any length, for example "1234567" becomes
          // "1,234,567"; a null or non-numeric count throws and empties the whole list.
          String playCount = NumberFormat.getNumberInstance(Locale.US).format(
            new BigInteger(
              currentArtistDetails.getTopTracks().get(i).getPlaycount()
            )
          );
          String listeners = NumberFormat.getNumberInstance(Locale.US).format(
            new BigInteger(
              currentArtistDetails.getTopTracks().get(i).getListeners()
            )
          );
          retVal.add(
            new ArtistDetailsTopTrack(
              trackNameFormatted,
              playCount,
              listeners
            )
          );
        }
      } catch (Exception e1) {
        // Replacing retVal drops any rows already added, so a partial list is never returned.
        Log.e("ArtistDetailsCommons", "Building top tracks failed!", e1);
        retVal = new ArrayList<>();
      }

      return retVal;
    }

    public final ArrayList<ArtistDetailsTopAlbum> buildTopAlbums(ArtistDetails currentArtistDetails) {
      ArrayList<ArtistDetailsTopAlbum> retVal = new ArrayList<>();

      try {
        int max = currentArtistDetails.getTopAlbums().size();

        for (int i = 0; i < max; i++) {
          String albumName = currentArtistDetails.getTopAlbums().get(i).getName();
          // Query and link text are escaped so quotes or tags in names keep the link intact.
          String albumNameFormatted =
            "<a href='https://www.youtube.com/results?search_query=" +
            URLEncoder.encode(currentArtistDetails.getArtist() + " - " + albumName, "UTF-8") + "'>" +
            TextUtils.htmlEncode(String.valueOf(albumName)) + "</a>";
          String playCount = NumberFormat.getNumberInstance(Locale.US).format(
            new BigInteger(
              currentArtistDetails.getTopAlbums().get(i).getPlaycount()
            )
          );
          // Takes the image at index 1, so an album with fewer than two images throws and the
          // whole album list comes back empty.
          String imageUrl = currentArtistDetails.getTopAlbums().get(i).getImages().get(
            1
          ).getText();
          retVal.add(
            new ArtistDetailsTopAlbum(
              albumNameFormatted,
              playCount,
              imageUrl
            )
          );
        }
      } catch (Exception e1) {
        Log.e("ArtistDetailsCommons", "Building top tracks failed!", e1);
        retVal = new ArrayList<>();
      }

      return retVal;
    }
  }
}
