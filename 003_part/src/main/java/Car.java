/**
 * Holds one car's state and advances it a tick at a time along a track stored as a looped table of
 * x, y, z points. Position indexes that table, and interpolated curve lookups 512 units apart give
 * the road direction; updateHeading eases heading and headingRate toward it. updatePhysics is the
 * per-tick step. It applies contact penalties, gas, brake and steering, then drag and the reaction
 * of other cars to the player. It then moves the car, shifts lateral from heading error and
 * steering, tests the road and scenery shapes just ahead, and ends with updateHeading and the
 * damage checks. placeOnTrack sets every heading field to the road direction, so the first tick
 * starts with no heading error.
 */
public class Car {
   public int headingRate;
   public int damage;
   public boolean pendingBoost;
   public boolean glassBroken;
   public boolean inContact;
   public int probeAhead = 220;
   public int recentDamage;
   public boolean crashed;
   public boolean braking;
   public int travel;
   public int hitSide;
   /**
    * Sideways offset, clamped to ±24576 in updatePhysics and compared, negated, against shape
    * coordinates scaled by toPixels.
    */
   public int lateral;
   public Track track;
   public int lastTarget;
   public int input;
   public int frames;
   public boolean accelerate;
   public int velocity;
   public int lateralLoad;
   public int steering;
   public boolean collided;
   public int speed;
   /**
    * Distance along the track: position >> 7 picks the track point, and the low 7 bits interpolate
    * toward the next point.
    */
   public int position;
   public int heldFrame;
   public int segment;
   public int order;
   public int screenY;
   public int damageLevel;
   public int steerFrame;
   public int targetHeading;
   public int drive;
   public int heading;
   public int screenX;
   public int scaleFrame;
   public int smoothedSpeed;
   public Car contactCar;
   public int throttle;
   public int model;
   public boolean brake;
   public int boxLeft;
   public int boxRight;
   public int boxBottom;
   public int boxTop;
   public int holdCount;
   public int lastPosition;
   public int prevPosition;
   public int collisionTimer;

   public Car(Track currentTrack) {
      this.track = currentTrack;
      this.input = 0;
   }

   // Sets the segment and faces the car along the road at its start position.
   public final void placeOnTrack() {
      // Each track point covers 128 position units, so position 300 is in segment 2.
      this.segment = this.position >> 7;
      this.targetHeading = FixedMath.angleOf(this.deltaX(), this.deltaY());
      this.heading = this.targetHeading;
      this.headingRate = this.targetHeading;
      this.lastTarget = this.targetHeading;
   }

   public final void updateHeading() {
      this.targetHeading = FixedMath.angleOf(this.deltaX(), this.deltaY());
      // A jump in target larger than FixedMath.tolerance negates both smoothed values instead of
      // easing across the jump.
      int deltaHeading = this.targetHeading - this.lastTarget;
      if (deltaHeading > FixedMath.tolerance || deltaHeading < -FixedMath.tolerance) {
         this.headingRate = -this.headingRate;
         this.heading = -this.heading;
      }

      // The shift binds last, so heading moves a quarter of the way to the target and headingRate
      // moves an eighth of the way to heading. From 0 with target 400, heading becomes 100 and
      // headingRate 12.
      this.heading = this.heading + this.heading + this.heading + this.targetHeading >> 2;
      this.headingRate = this.headingRate * 7 + this.heading >> 3;
      this.lastTarget = this.targetHeading;
      // Order takes this frame's screen y and is compared against the player's order when
      // handling overtakes.
      this.order = this.screenY;
   }

   /**
    * Point records are 3 ints (x, y, z), and both ends wrap with modulo. At position 300 the index
    * is 2 and the fraction is 44, so the result is p[6] + ((p[9] - p[6]) * 44 >> 7).
    */
   public final int sampleCurveX(int samplePosition) {
      int index = samplePosition >> 7;
      int table_length = this.track.pointData.length;
      int curvx = this.track.pointData[index * 3 % table_length];
      return ((this.track.pointData[(index * 3 + 3) % table_length] - curvx) * (samplePosition & 127) >> 7) + curvx;
   }

   public final int sampleCurveY(int samplePosition) {
      int index = samplePosition >> 7;
      int table_length = this.track.pointData.length;
      int curvy = this.track.pointData[index * 3 % table_length + 1];
      return ((this.track.pointData[(index * 3 + 3) % table_length + 1] - curvy) * (samplePosition & 127) >> 7) + curvy;
   }

   public final int sampleCurveZ(int samplePosition) {
      int index = samplePosition >> 7;
      int table_length = this.track.pointData.length;
      int curvz = this.track.pointData[index * 3 % table_length + 2];
      return ((this.track.pointData[(index * 3 + 3) % table_length + 2] - curvz) * (samplePosition & 127) >> 7) + curvz;
   }

   /**
    * Same interpolation as sampleCurveX, taken at the car's own position.
    */
   public int currentCurveX() {
      int index = this.position >> 7;
      int table_length = this.track.pointData.length;
      int curvx = this.track.pointData[index * 3 % table_length];
      return ((this.track.pointData[(index * 3 + 3) % table_length] - curvx) * (this.position & 127) >> 7) + curvx;
   }

   public int currentCurveY() {
      int index = this.position >> 7;
      int table_length = this.track.pointData.length;
      int curvy = this.track.pointData[index * 3 % table_length + 1];
      return ((this.track.pointData[(index * 3 + 3) % table_length + 1] - curvy) * (this.position & 127) >> 7) + curvy;
   }

   public int currentCurveZ() {
      int index = this.position >> 7;
      int table_length = this.track.pointData.length;
      int curvz = this.track.pointData[index * 3 % table_length + 2];
      return ((this.track.pointData[(index * 3 + 3) % table_length + 2] - curvz) * (this.position & 127) >> 7) + curvz;
   }

   public int getHeadingSin() {
      return FixedMath.sine(this.heading);
   }

   public int getHeadingCos() {
      return FixedMath.cosine(this.heading);
   }

   public int getDeltaZ() {
      return this.deltaZ();
   }

   /**
    * Direction is the curve difference over 512 units (four table steps) ahead of the car.
    */
   public final int deltaX() {
      return this.sampleCurveX(this.position + 512) - this.sampleCurveX(this.position);
   }

   public final int deltaY() {
      return this.sampleCurveY(this.position + 512) - this.sampleCurveY(this.position);
   }

   public final int deltaZ() {
      return this.sampleCurveZ(this.position + 512) - this.sampleCurveZ(this.position);
   }

   public int getX() {
      return this.currentCurveX();
   }

   /**
    * Returns the interpolated second coordinate of each point record, from currentCurveY.
    */
   public int getZ() {
      return this.currentCurveY();
   }

   public int getAngle() {
      return this.heading;
   }

   public int getFrame() {
      return this.steering;
   }

   /**
    * Drops the low 8 bits, so the lateral clamp of ±24576 maps to ±96.
    */
   public int getLateral() {
      return this.lateral >> 8;
   }

   public final void applyInput(int step, int direction, boolean takesHits) {
      // Any input other than 1 or -1 means neither gas nor brake.
      boolean movingForward = this.input == 1;
      boolean movingBackward = this.input == -1;
      this.updatePhysics(step, movingForward, movingBackward, direction, takesHits);
   }

   public final void updatePhysics(int step, boolean movingForward, boolean movingBackward, int direction, boolean takesHits) {
      this.braking = movingBackward;
      // Travel from the previous tick, kept before it is recomputed below; the contact and scenery
      // damage scale with it.
      int travelPrev = this.travel;
      boolean isPlayer = Game.instance.player == this;
      // Gets its segment from the position before this tick's move.
      this.segment = this.position >> 7;
      if (takesHits) {
         if (this.inContact) {
            if (!this.collided) {
               // Hit sides 2 and 3 push steering and lateral opposite ways and cancel forward
               // input; damage is scaled by the previous tick's travel over 64.
               if (this.hitSide == 2) {
                  this.steering += 2;
                  this.lateral += 25;
                  movingForward = false;
                  if (this.travel - 20 > this.contactCar.travel) {
                     System.out.println(" RED ");
                     this.velocity -= 25;
                     this.damage += 15 * travelPrev >> 6;
                     this.recentDamage += 15;
                  }

                  System.out.println("");
               }

               if (this.hitSide == 3) {
                  this.steering -= 2;
                  this.lateral -= 25;
                  movingForward = false;
                  if (this.travel - 20 > this.contactCar.travel) {
                     this.velocity -= 25;
                     this.damage += 15 * travelPrev >> 6;
                     this.recentDamage += 15;
                  }
               } else if (this.hitSide == 0 || this.travel - 20 > this.contactCar.travel) {
                  this.velocity >>= 1;
                  if (movingForward) {
                     this.velocity -= 4;
                  }

                  if (this.velocity < 0) {
                     this.velocity = 0;
                  }

                  this.damage += 20 * travelPrev >> 6;
                  this.recentDamage += 20;
               }

               if (this.velocity < 0) {
                  this.velocity = 0;
               }
            }
         }
      }

      // A crashed car gets no gas force, though brake and drag still apply.
      if (!this.crashed && movingForward) {
         this.velocity += 5;
      }

      if (movingBackward) {
         if (this.velocity > 2) {
            this.velocity -= 3;
         } else {
            this.velocity = 0;
         }
      }

      // Steering moves 6 per tick toward the pressed side, capped at ±18, and then recenters by 2.
      // Held steering therefore settles at 16: 6 becomes 4, then 8, 12, 16, and 22 is capped to 18
      // and recentered to 16.
      if (direction < 0) {
         this.steering -= 6;
         if (this.steering < -18) {
            this.steering = -18;
         }
      }

      if (direction > 0) {
         this.steering += 6;
         if (this.steering > 18) {
            this.steering = 18;
         }
      }

      if (this.steering > 0) {
         this.steering -= 2;
         if (this.steering < 0) {
            this.steering = 0;
         }
      } else if (this.steering < 0) {
         this.steering += 2;
         if (this.steering > 0) {
            this.steering = 0;
         }
      }

      // Only non-player cars react to the player, and only when the player's order is below this
      // car's and the screen y gap is within the height of this car's box.
      if (!isPlayer && Game.instance.player.order < this.order) {
         if (Game.instance.player.screenY + this.boxBottom - this.boxTop >= this.screenY) {
            // The overlap test checks whether either edge of this car lies inside the player's span.
            int this_left = this.boxLeft;
            int this_right = this.boxRight;
            int this_left_between = 0;
            int this_right_between = 0;
            int player_left = Game.instance.player.boxLeft;
            int player_right = Game.instance.player.boxRight;
            if (this_left >= player_left && this_left <= player_right) {
               this_left_between = 1;
            }

            if (this_right >= player_left && this_right <= player_right) {
               this_right_between = 1;
            }

            int this_center = this_left + this_right >> 1;
            int player_center = player_left + player_right >> 1;
            if (this_center - player_center > 0) {
               this.lateral -= 16;
            } else {
               this.lateral += 16;
            }

            if (this_left_between != 0 || this_right_between != 0) {
               if (this_center - player_center > 0) {
                  this.lateral -= 32;
               } else {
                  this.lateral += 32;
               }

               // Marks the player so the player's next contact handling is skipped. updatePhysics
               // clears the flag only when it runs for the player.
               Game.instance.player.collided = true;
               this.velocity -= 15;
               this.velocity >>= 2;
               if (this.velocity < 0) {
                  this.velocity = 0;
               }
            }
         }
      }

      // Drag always pulls toward zero, quadratic plus linear. Velocity 100 loses 4 and then 1,
      // ending at 95.
      if (this.velocity > 0) {
         this.velocity -= this.velocity * this.velocity / 2500;
         this.velocity -= this.velocity / 70;
      } else {
         this.velocity += this.velocity * this.velocity / 2500;
         this.velocity -= this.velocity / 70;
      }

      // Load is averaged with steering squared: held steering 16 settles at 256, which makes drive
      // negative. With no steering the load decays to 0, and velocity 100 gives drive 200*100>>10
      // = 19.
      this.lateralLoad = this.lateralLoad + this.steering * this.steering >> 1;
      this.drive = (200 - this.lateralLoad) * this.velocity >> 10;
      // On a fast, straight run the player gets 1 extra drive, or 2 when cameraFlip is set.
      if (isPlayer && this.velocity > 40 && this.lateralLoad < 13) {
         if (Game.instance.cameraFlip) {
            this.drive++;
         }

         this.drive++;
      }

      // A computer car more than 1111 units behind the player gets 11 extra drive to catch up.
      if (!isPlayer && Game.instance.player.position - this.position > 1111) {
         this.drive += 11;
      }

      this.travel = this.velocity + this.drive + this.throttle;
      this.position += this.travel;
      if (this.position < 0) {
         // Only negative positions wrap here; lookups below reduce large positions with modulo.
         this.position += track.sectionOrder.length << 7;
      }

      this.collided = false;
      if (this.velocity < 0) {
         this.velocity = 0;
      }

      // Keeps a running average that weights this tick's travel by a quarter.
      this.smoothedSpeed = this.smoothedSpeed + this.smoothedSpeed + this.smoothedSpeed + this.travel >> 2;
      if (this.velocity != 0) {
         // Lateral drift follows the gap between headingRate and targetHeading, scaled by a root
         // of velocity, so a stopped car does not drift.
         this.lateral += FixedMath.toInt(359 * (-this.targetHeading + this.headingRate)) * (FixedMath.toInt(FixedMath.sqrt(FixedMath.toFixed(this.velocity))) << 4) >> 3;
      }

      // Steering turns heading, which is then held within a quarter tolerance of the road
      // direction.
      this.heading -= FixedMath.toFixed(this.steering) / 150;
      this.headingRate -= FixedMath.toFixed(this.steering) >> 9;
      if (this.heading < this.targetHeading - FixedMath.tolerance / 4) {
         this.heading = this.targetHeading - FixedMath.tolerance / 4;
      }

      if (this.heading > this.targetHeading + FixedMath.tolerance / 4) {
         this.heading = this.targetHeading + FixedMath.tolerance / 4;
      }

      if (this.velocity != 0) {
         this.lateral -= this.steering * (FixedMath.toInt(FixedMath.sqrt(FixedMath.toFixed(this.velocity))) << 4) >> 3;
      }

      if (this.lateral > 24576) {
         this.lateral = 24576;
      }

      if (this.lateral < -24576) {
         this.lateral = -24576;
      }

      // Track features are looked up probeAhead units ahead of the car, not at its own position.
      int position_offset = this.position + this.probeAhead;
      // With probeAhead 220, position 1000 looks up table entry 1220 >> 7 = 9.
      int table_index = position_offset >> 7;
      int table_length = this.track.sectionOrder.length;
      table_index %= table_length;
      byte road_id = this.track.sectionOrder[table_index];
      byte scenery_id = this.track.sceneryOrder[table_index];
      TrackSection road_piece = this.track.trackSections[road_id];
      TrackSection scenery_piece = this.track.scenery[scenery_id];
      int[] shapes = road_piece.polygons;

      int hit;
      // Shape records are 9 ints; words 0 to 3 are the left and right x at both ends, word 7 holds
      // the type flags, and bit 16 marks an area that slows the car to seven eighths.
      for(int i = 0; i < shapes.length; i += 9) {
         int left1 = shapes[i];
         int right1 = shapes[i + 1];
         int left2 = shapes[i + 2];
         int right2 = shapes[i + 3];
         int type = shapes[i + 7];
         int left_mid = left1 + left2 >> 1;
         int right_mid = right1 + right2 >> 1;
         if ((type & 16) != 0) {
            int left_edge = this.toPixels(left_mid);
            int right_edge = this.toPixels(right_mid);
            if (-this.lateral > left_edge && -this.lateral < right_edge) {
               // A slowing area cuts velocity 80 to 70 each tick and adds 1 damage while above 10.
               this.velocity = 7 * this.velocity >> 3;
               if (this.velocity > 10 && takesHits) {
                  ++this.damage;
               }
            }
         }
      }

      shapes = scenery_piece.polygons;
      hit = 0;

      // In scenery shapes, bit 16 is an obstacle hit within 987 of the car, and bits 2 and 4 are
      // left and right walls that pull lateral halfway back inside.
      for(int i = 0; i < shapes.length; i += 9) {
         int left1 = shapes[i];
         int right1 = shapes[i + 1];
         int left2 = shapes[i + 2];
         int right2 = shapes[i + 3];
         int type = shapes[i + 7];
         int left_mid = left1 + left2 >> 1;
         int right_mid = right1 + right2 >> 1;
         if ((type & 16) != 0) {
            int left_edge = -this.toPixels(left_mid);
            int right_edge = -this.toPixels(right_mid);
            // Obstacle edges count as hit when either one lies within 987 of the car's lateral.
            int reach_left = -987;
            reach_left += this.lateral;
            int reach_right = 987;
            reach_right += this.lateral;
            boolean inside_left = left_edge >= reach_left && left_edge <= reach_right;
            boolean inside_right = right_edge >= reach_left && right_edge <= reach_right;
            if (inside_left || inside_right) {
               // An obstacle hit quarters velocity, and damage grows with the previous tick's
               // travel.
               this.velocity >>= 2;
               if (takesHits) {
                  this.damage += 9 * travelPrev >> 6;
                  this.recentDamage += 9;
               }

               // hit ensures the player's wall slowdown applies at most once per tick
               // even when several records match.
               if (isPlayer && hit == 0 && this.velocity > 0) {
                  hit = 1;
               }
            }
         }

         if ((type & 2) != 0) {
            int carX = -this.lateral;
            // Right wall: right_mid 100 scales to 96, so the limit is 1083. At lateral -500 the
            // car is inside, and lateral becomes (-500 - 1083) >> 1 = -792.
            int wall = this.toPixels(right_mid);
            wall += 987;
            if (carX < wall) {
               wall = -this.toPixels(right_mid);
               wall -= 987;
               this.lateral += wall;
               this.lateral = this.lateral >> 1;
               if (takesHits) {
                  this.damage += 3 * travelPrev >> 6;
                  this.recentDamage += 5;
               }

               // On a wall hit the player also loses 3 velocity, at most once per tick because of
               // hit.
               if (isPlayer && hit == 0 && this.velocity > 1) {
                  if (this.velocity > 3) {
                     this.velocity -= 3;
                  }

                  hit = 1;
               }
            }
         } else if ((type & 4) != 0) {
            // Left wall: mirrors the right-wall case, using left_mid and the opposite 987 margin.
            int carX = -this.lateral;
            int wall = this.toPixels(left_mid);
            wall -= 987;
            if (carX > wall) {
               wall = -this.toPixels(left_mid);
               wall += 987;
               this.lateral += wall;
               this.lateral = this.lateral >> 1;
               if (takesHits) {
                  this.damage += 3 * travelPrev >> 6;
                  this.recentDamage += 5;
               }

               if (isPlayer && hit == 0 && this.velocity > 1) {
                  if (this.velocity > 3) {
                     this.velocity -= 3;
                  }

                  hit = 1;
               }
            }
         }
      }

      this.updateHeading();
      ++this.frames;
      // Damage level is damage over 32. The glass breaks once at level 6 with recent damage above
      // 9, and at level 11 the player's race ends.
      this.damageLevel = this.damage >> 5;
      if (!this.glassBroken && this.damageLevel > 5 && this.recentDamage > 9) {
         this.glassBroken = true;
         this.recentDamage = 0;
      }

      if (this.damageLevel > 10) {
         if (!this.crashed && isPlayer) {
            this.crashed = true;
            Game.instance.raceOver = 1;
            // In human mode, the tick counter restarts when the player's race ends.
            if (Game.instance.humanMode != 0) {
               Game.instance.tickCount = 0L;
            }
         }

         // Past level 10 the player's velocity halves every tick.
         if (isPlayer) {
            this.velocity >>= 1;
         }

         // The damage level is pinned to 10 only until the next tick recomputes it from damage;
         // crashed stays set.
         if (this.recentDamage > 10) {
            this.crashed = true;
            this.damageLevel = 10;
            this.recentDamage = 0;
         }
      }

      // Recent damage decays to three quarters each tick, so only steady hits pass the
      // thresholds.
      this.recentDamage = this.recentDamage + this.recentDamage + this.recentDamage >> 2;
   }

   // Scales a track shape coordinate to lateral units
   public final int toPixels(int value) {
      // Multiplies by 192 and divides by 200 in integer math, so 100 becomes 96.
      return value * 6 * 2 * 16 / 200;
   }
}
