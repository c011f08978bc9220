package app.externalaudio;

import com.zennerel.core.media_player.models.AsyncMediaPlayerModel;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Passes the second model's creation time before the first's, so the result is reversed against
 * the call's argument order.
 */
public final class CreationTimeComparator implements Comparator {

    @Override
    public final int compare(Object obj, Object obj2) {
        AsyncMediaPlayerModel asyncMediaPlayerModel = (AsyncMediaPlayerModel) obj2;
        AsyncMediaPlayerModel asyncMediaPlayerModel2 = (AsyncMediaPlayerModel) obj;
        return ComparisonsKt.compareValues(
                asyncMediaPlayerModel.getCreationTime(), asyncMediaPlayerModel2.getCreationTime());
    }
}
