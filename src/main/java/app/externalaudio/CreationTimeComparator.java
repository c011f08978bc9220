/*
 * Orders media player models newest first: compare passes the second model's creation time before
 * the first's to compareValues, which reverses the natural ascending order.
 */
package app.externalaudio;

import com.zennerel.core.media_player.models.AsyncMediaPlayerModel;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class CreationTimeComparator implements Comparator<AsyncMediaPlayerModel> {

    @Override
    public final int compare(AsyncMediaPlayerModel first, AsyncMediaPlayerModel second) {
        return ComparisonsKt.compareValues(
                second.getCreationTime(), first.getCreationTime());
    }
}
