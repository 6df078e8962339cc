/**
 * Drives a computer car by choosing gas, brake and steering each tick and passing them to
 * Car.updatePhysics, the same step that player input reaches through applyInput. The choices come
 * from the heading error against randomly drifting bounds, the lateral offset, and the desired and
 * minimum speeds set at construction. The pending boost, accelerate and brake flags are used up
 * once per tick and folded into throttle along with the track's AI throttle value.
 */
public final class AiCar extends Car {
   public int desiredSpeed = 50;
   public int leftBound;
   public int rightBound;
   public int minSpeed = 0;
   public int aimOffset = 0;
   public AiCar(Track currentTrack) {
      super(currentTrack);
   }

   public AiCar(Track currentTrack, int currentPos, int target) {
      this(currentTrack);
      this.position = currentPos;
      this.desiredSpeed = target - 33;
      // Gas is forced below minSpeed, which falls in 28..59; aimOffset, in -15..16, shifts the
      // heading error this car steers by.
      this.minSpeed = (Game.instance.random.nextInt() & 31) + 28;
      this.aimOffset = (Game.instance.random.nextInt() & 31) - 15;
   }

   public final void updateAi(int step, boolean takesHits) {
      boolean gas = false;
      boolean brakeOn = false;
      int direction = 0;
      int steerNoise = (Game.instance.random.nextInt() & 511) - 256;
      int boundNoise = (Game.instance.random.nextInt() & 511) - 256;
      // The shift binds after the addition, so each bound halves its sum with noise in -256..255.
      // rightBound uses the new leftBound: leftBound 100 with noise 60 gives 80.
      this.leftBound = this.leftBound + steerNoise >> 1;
      this.rightBound = this.leftBound + boundNoise >> 1;
      if (this.velocity < this.desiredSpeed) {
         gas = true;
      }

      if (this.targetHeading - this.headingRate + this.aimOffset > 500 + this.leftBound) {
         if (this.velocity > this.desiredSpeed >> 1) {
            gas = (steerNoise & 1) == 0;
         }

         direction = -1;
      } else if (this.targetHeading - this.headingRate + this.aimOffset < -500 + this.rightBound) {
         if (this.velocity > this.desiredSpeed >> 1) {
            gas = (steerNoise & 1) == 0;
         }

         direction = 1;
      }

      // These lateral checks run after the heading checks and override their direction once the
      // car is more than 4096 past a bound.
      if (this.lateral > this.leftBound + 4096) {
         direction = 1;
      } else if (this.lateral < this.rightBound - 4096) {
         direction = -1;
      }

      if (this.velocity < this.minSpeed) {
         gas = true;
      }

      // Throttle is rebuilt from zero every tick, so a flag that is not set again has no lasting
      // effect.
      this.throttle = 0;
      if (this.pendingBoost) {
         gas = true;
         // A pending boost adds the track's throttle value on top of the one added every tick, doubling it
         // for this tick only.
         this.throttle += Game.instance.aiThrottle[Game.instance.trackIndex];
         this.pendingBoost = false;
      }

      if (this.accelerate) {
         ++this.throttle;
         this.accelerate = false;
      }

      if (this.brake) {
         brakeOn = true;
         this.throttle -= 4;
         this.brake = false;
      }

      this.throttle += Game.instance.aiThrottle[Game.instance.trackIndex];
      this.updatePhysics(step, gas, brakeOn, direction, takesHits);
   }
}
