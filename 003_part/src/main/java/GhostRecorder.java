/**
 * The time-trial ghost: records the player's lap as samples of tick, position, lateral, heading
 * and steering, and replays the best committed lap by interpolating between its samples.
 */
public final class GhostRecorder extends Car {
   public boolean active;
   // five ints per sample: tick, position, lateral, heading, steering
   public int[] recording = new int[5 * 64];
   public int recordCount;
   public int[] replay;
   public int replayCount;

   public GhostRecorder(Track currentTrack) {
      super(currentTrack);
   }

   // drops the lap being recorded; the committed ghost stays
   public final void reset() {
      this.recordCount = 0;
   }

   public final void record(int tick, int x, int z, int angle, int pos, int frame, int lateral) {
      if (this.recordCount + 5 > this.recording.length) {
         int[] bigger = new int[this.recording.length * 2];
         System.arraycopy(this.recording, 0, bigger, 0, this.recordCount);
         this.recording = bigger;
      }

      this.recording[this.recordCount++] = tick;
      this.recording[this.recordCount++] = pos;
      this.recording[this.recordCount++] = lateral;
      this.recording[this.recordCount++] = angle;
      this.recording[this.recordCount++] = frame;
   }

   // the lap recorded so far becomes the ghost, and a new recording starts
   public final void commit() {
      this.replay = this.recording;
      this.replayCount = this.recordCount;
      this.recording = new int[this.replay.length];
      this.recordCount = 0;
      this.active = true;
   }

   public final void update(long tick) {
      if (this.replayCount == 0) {
         return;
      }

      int i = 0;
      while (i + 5 < this.replayCount && this.replay[i + 5] <= tick) {
         i += 5;
      }

      int pos = this.replay[i + 1];
      int lat = this.replay[i + 2];
      // between two samples position and lateral move in proportion to the ticks passed
      if (i + 5 < this.replayCount && tick > this.replay[i]) {
         int span = this.replay[i + 5] - this.replay[i];
         int part = (int)tick - this.replay[i];
         pos += (int)((long)(this.replay[i + 6] - pos) * part / span);
         lat += (int)((long)(this.replay[i + 7] - lat) * part / span);
      }

      this.position = pos;
      this.segment = pos >> 7;
      this.lateral = lat;
      this.heading = this.replay[i + 3];
      this.steering = this.replay[i + 4];
   }
}
