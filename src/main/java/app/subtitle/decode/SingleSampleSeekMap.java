/*
 * Exposes a single event at time 0: m() returns the whole sample list for any non-negative time,
 * and g() returns index 0 only for negative times.
 */
package app.subtitle.decode;

import java.util.Collections;
import java.util.List;

import k2.k_2;

import x0.a_2;

final class SingleSampleSeekMap implements k_2 {

  private final List samples;

  public SingleSampleSeekMap(List samples) {
    this.samples = samples;
  }

  @Override
  public int g(long timeUs) {
    return timeUs < 0 ? 0 : -1;
  }

  @Override
  public long i(int index) {
    a_2.a(index == 0);
    return 0;
  }

  @Override
  public List m(long timeUs) {
    return timeUs >= 0 ? samples : Collections.emptyList();
  }

  @Override
  public int n() {
    return 1;
  }

}
