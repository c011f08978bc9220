/*
 * Queues subtitle input buffers and decodes them in order of position, with ten input buffers and
 * two output buffers kept in pools. A caller takes one input buffer from e(), fills it and returns
 * it through f(), which queues it by timestamp v and then by arrival order. b() takes queued
 * inputs whose v is at or before the position set by c() and passes each to decode(). When
 * shouldOutputSubtitle() holds, the result of createSeekMap() goes into a free output buffer.
 * Releasing an output buffer through B() returns it to the pool, and flush() clears all pending
 * input.
 */
package app.subtitle.decode;

import a1.g_2;

import java.util.ArrayDeque;
import java.util.PriorityQueue;

import k2.k_2;
import k2.l_2;
import k2.p_2;
import k2.q_2;

import x0.a_2;
import x0.j0_2;

abstract class BufferedSubtitleDecoder implements l_2 {

  private final ArrayDeque<TimestampedBuffer> availableInputBuffers;
  private final ArrayDeque<q_2> availableOutputBuffers;
  private final PriorityQueue<TimestampedBuffer> queuedInputBuffers;

  private long nextSequenceNumber;
  private TimestampedBuffer currentInputBuffer;
  private long positionUs;

  public BufferedSubtitleDecoder() {
    availableInputBuffers = new ArrayDeque<>();
    // e() returns null once all ten input buffers are out.
    for (int i = 0; i < 10; i++) {
      availableInputBuffers.add(new TimestampedBuffer());
    }
    availableOutputBuffers = new ArrayDeque<>();
    // b() returns null when both output buffers are held, until one is released through B().
    for (int i = 0; i < 2; i++) {
      // Each output buffer's release callback sends it back to this decoder's pool.
      availableOutputBuffers.add(new OutputBuffer(output -> recycleOutputBuffer((q_2) output)));
    }
    queuedInputBuffers = new PriorityQueue<>();
  }

  @Override
  public void a() {
    // Do nothing.
  }

  @Override
  public void c(long positionUs) {
    this.positionUs = positionUs;
  }

  @Override
  public void f(Object signal) {
    processInputBuffer((p_2) signal);
  }

  @Override
  public void flush() {
    nextSequenceNumber = 0;
    positionUs = 0;
    // Queued inputs and any input still held by the caller go back to the pool; output buffers
    // held by callers are not reclaimed here.
    while (!queuedInputBuffers.isEmpty()) {
      recycleInputBuffer(j0_2.h(queuedInputBuffers.poll()));
    }
    if (currentInputBuffer != null) {
      recycleInputBuffer(currentInputBuffer);
      currentInputBuffer = null;
    }
  }

  @Override
  public p_2 e() {
    // Only one input buffer may be out at a time, so a second e() before f() fails this check.
    a_2.g(currentInputBuffer == null);
    if (availableInputBuffers.isEmpty()) {
      return null;
    }
    // The buffer is remembered so that processInputBuffer can require the same one back.
    return currentInputBuffer = availableInputBuffers.pollFirst();
  }

  @Override
  public q_2 b() {
    if (availableOutputBuffers.isEmpty()) {
      return null;
    }
    // Only queued inputs at or before the current position are handled.
    while (!queuedInputBuffers.isEmpty() && j0_2.h(queuedInputBuffers.peek()).v <= positionUs) {
      TimestampedBuffer nextInputBuffer = j0_2.h(queuedInputBuffers.poll());
      // An input that w() marks as the last one produces an output marked through o(4), and
      // nothing is decoded.
      if (nextInputBuffer.w()) {
        q_2 outputBuffer = j0_2.h(availableOutputBuffers.pollFirst());
        outputBuffer.o(4);
        recycleInputBuffer(nextInputBuffer);
        return outputBuffer;
      }
      decode(nextInputBuffer);

      if (shouldOutputSubtitle()) {
        k_2 subtitle = createSeekMap();
        q_2 outputBuffer = j0_2.h(availableOutputBuffers.pollFirst());
        // For example, an input with v = 5000 yields an output stamped 5000 that carries the new
        // subtitle.
        outputBuffer.C(nextInputBuffer.v, subtitle, Long.MAX_VALUE);
        recycleInputBuffer(nextInputBuffer);
        return outputBuffer;
      }

      // An input that produces no subtitle is recycled, and the loop moves on to the next eligible
      // input.
      recycleInputBuffer(nextInputBuffer);
    }
    return null;
  }

  protected final q_2 pollAvailableOutputBuffer() {
    return availableOutputBuffers.pollFirst();
  }

  protected final long getPositionUs() {
    return positionUs;
  }

  protected void recycleOutputBuffer(q_2 outputBuffer) {
    outputBuffer.p();
    availableOutputBuffers.add(outputBuffer);
  }

  protected abstract k_2 createSeekMap();

  protected abstract boolean shouldOutputSubtitle();

  protected abstract void decode(p_2 inputBuffer);

  public void processInputBuffer(p_2 buffer) {
    // The buffer must be the one e() handed out; v() being true recycles it without queueing.
    a_2.a(buffer == currentInputBuffer);
    TimestampedBuffer inputBuffer = (TimestampedBuffer) buffer;
    if (inputBuffer.v()) {
      recycleInputBuffer(inputBuffer);
    } else {
      // Two buffers with the same timestamp, numbered 0 and 1, are decoded in that order.
      inputBuffer.sequenceNumber = nextSequenceNumber++;
      queuedInputBuffers.add(inputBuffer);
    }
    currentInputBuffer = null;
  }

  private void recycleInputBuffer(TimestampedBuffer inputBuffer) {
    inputBuffer.p();
    availableInputBuffers.add(inputBuffer);
  }

  private static final class TimestampedBuffer extends p_2 implements
      Comparable<TimestampedBuffer> {

    // Used only when two input buffers have the same timestamp to avoid an arbitrary decoding order.
    private long sequenceNumber;

    @Override
    public int compareTo(TimestampedBuffer other) {
      if (w() != other.w()) {
        // Input buffers with the end-of-stream flag should always be last.
        return w() ? 1 : -1;
      }
      // Only the sign is used: an earlier v sorts first, and a tie falls back to the sequence
      // number.
      long delta = v - other.v;
      if (delta == 0) {
        delta = sequenceNumber - other.sequenceNumber;
        if (delta == 0) {
          return 0;
        }
      }
      return delta > 0 ? 1 : -1;
    }
  }

  private static final class OutputBuffer extends q_2 {

    private g_2.a_2 listener;

    public OutputBuffer(g_2.a_2 onBufferReleasedListener) {
      this.listener = onBufferReleasedListener;
    }

    // Hands this buffer back to its owner.
    @Override
    public final void B() {
      listener.a(this);
    }

  }

}
