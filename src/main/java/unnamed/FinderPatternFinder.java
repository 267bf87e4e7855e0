/*
 * Locates finder patterns in a BitMatrix, which are runs of set, unset, set, unset and set pixels
 * in a 1:1:3:1:1 ratio, and returns the best three in order. find scans selected rows and passes
 * each run group that fits the ratio to handlePossibleCenter, which re-measures it vertically,
 * horizontally and, for pure barcodes, diagonally before adding it to possibleCenters or merging
 * it into a nearby entry. computeRowSkip and haveMultiplyConfirmedCenters read that list to skip
 * rows or stop the scan early, and selectBestPatterns cuts it down to three. The cross-checks
 * share the crossCheckStateCount buffer, and nothing here empties possibleCenters, so a second
 * find on one instance starts from the first call's centers.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FinderPatternFinder {
   public final BitMatrix image;
   /**
    * Candidates found so far. handlePossibleCenter merges near-duplicates into one entry with a
    * higher count, and selectBestPatterns reorders and trims the list.
    */
   public final List<FinderPattern> possibleCenters;
   /**
    * Set by computeRowSkip once two confirmed centers exist; from then on find checks whether it
    * can stop instead of skipping rows.
    */
   public boolean foundMultiplePatterns;
   /**
    * Scratch run counts reused by every cross-check, so a result must be read before the next
    * cross-check call.
    */
   public final int[] crossCheckStateCount;
   public final ResultPointCallback resultPointCallback;

   public FinderPatternFinder(BitMatrix image, ResultPointCallback resultPointCallback) {
      this.image = image;
      this.possibleCenters = new ArrayList<>();
      this.crossCheckStateCount = new int[5];
      this.resultPointCallback = resultPointCallback;
   }

   public final FinderPatternInfo find(Map<DecodeHintType, ?> hints) {
      boolean tryHarder = hints != null && hints.containsKey(DecodeHintType.TRY_HARDER);
      boolean pureBarcode = hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE);
      int maxI = this.image.getHeight();
      int maxJ = this.image.getWidth();
      // Rows are sampled three per 228 of image height, at least every third row: a height of 456
      // gives a step of 6, and a height of 150 gives 1, which is raised to 3.
      int iSkip = maxI * 3 / 228;
      if (iSkip < 3 || tryHarder) {
         iSkip = 3;
      }
      int[] stateCount = new int[5];
      boolean done = false;
      // Starting at iSkip - 1 places the first sampled row one step into the image.
      for (int i = iSkip - 1; i < maxI && !done; i += iSkip) {
         stateCount[0] = 0;
         stateCount[1] = 0;
         stateCount[2] = 0;
         stateCount[3] = 0;
         stateCount[4] = 0;
         int currentState = 0;
         for (int j = 0; j < maxJ; ++j) {
            // Even states 0, 2 and 4 count set pixels and odd states 1 and 3 count unset ones; the
            // labeled block ends the work for one pixel.
            nextColumn: {
               if (this.image.get(j, i)) {
                  if ((currentState & 1) == 1) {
                     ++currentState;
                  }

                  ++stateCount[currentState];
               } else if ((currentState & 1) == 0) {
                  // An unset pixel after the fifth run closes a full five-run group, which is then
                  // tested.
                  if (currentState == 4) {
                     if (foundPatternCross(stateCount)) {
                        if (this.handlePossibleCenter(stateCount, i, j, pureBarcode)) {
                           if (this.foundMultiplePatterns) {
                              done = this.haveMultiplyConfirmedCenters();
                           } else {
                              int rowSkip = this.computeRowSkip();
                              // With one confirmed center, rows are skipped toward where a second
                              // pattern may lie; the jump subtracts the middle run so the scan
                              // lands before it, and j = maxJ - 1 ends this row.
                              if (rowSkip > stateCount[2]) {
                                 i += rowSkip - stateCount[2] - 2;
                                 j = maxJ - 1;
                              }
                           }

                           stateCount[0] = 0;
                           stateCount[1] = 0;
                           stateCount[2] = 0;
                           stateCount[3] = 0;
                           stateCount[4] = 0;
                           // After a hit, every second row is scanned so the rest of the pattern
                           // area is sampled closely.
                           iSkip = 2;
                           currentState = 0;
                           break nextColumn;
                        }

                        // On a miss, the last set, unset and set runs become the first three, and
                        // the current unset pixel starts the fourth run, so an overlapping group
                        // is still found.
                        stateCount[0] = stateCount[2];
                        stateCount[1] = stateCount[3];
                        stateCount[2] = stateCount[4];
                        stateCount[3] = 1;
                        stateCount[4] = 0;
                     } else {
                        stateCount[0] = stateCount[2];
                        stateCount[1] = stateCount[3];
                        stateCount[2] = stateCount[4];
                        stateCount[3] = 1;
                        stateCount[4] = 0;
                     }

                     currentState = 3;
                  } else {
                     ++currentState;
                     ++stateCount[currentState];
                  }
               } else {
                  ++stateCount[currentState];
               }
            }
         }

         // A group that ends at the right edge is tested with j = maxJ as its end, since no unset
         // pixel closes it inside the row.
         if (foundPatternCross(stateCount) && this.handlePossibleCenter(stateCount, i, maxJ, pureBarcode)) {
            iSkip = stateCount[0];
            if (this.foundMultiplePatterns) {
               done = this.haveMultiplyConfirmedCenters();
            }
         }
      }

      // Throws NotFoundException when fewer than three candidates were collected.
      FinderPattern[] patternInfo = this.selectBestPatterns();
      ResultPoint.orderBestPatterns(patternInfo);
      return new FinderPatternInfo(patternInfo);
   }

   /**
    * Needs two centers each confirmed at least twice. Returns half of the horizontal distance
    * minus the vertical distance, e.g. (20,20) and (80,24) give (60 - 4) / 2 = 28; otherwise it
    * returns 0.
    */
   public final int computeRowSkip() {
      int size = possibleCenters.size();
      if (size <= 1) {
         return 0;
      } else {
         FinderPattern firstConfirmedCenter = null;
         Iterator<FinderPattern> iterator = possibleCenters.iterator();

         while(iterator.hasNext()) {
            FinderPattern center = iterator.next();
            if (center.getCount() >= 2) {
               if (firstConfirmedCenter == null) {
                  firstConfirmedCenter = center;
               } else {
                  // Side effect: from now on find stops skipping rows and tests for an early stop
                  // instead.
                  this.foundMultiplePatterns = true;
                  return (int)(Math.abs(firstConfirmedCenter.getX() - center.getX()) - Math.abs(firstConfirmedCenter.getY() - center.getY())) / 2;
               }
            }
         }

         return 0;
      }
   }

   // Center of the pattern measured back from the end of its last run.
   public static float centerFromEnd(int[] stateCount, int end) {
      return end - stateCount[4] - stateCount[3] - stateCount[2] / 2.0F;
   }

   /**
    * The module size is the total divided by 7; each outer run must lie within half a module of
    * one module and the middle within 1.5 modules of three. Counts [2,2,6,2,2] give module 2 and
    * pass, while any zero run, or a total under 7, fails at once.
    */
   public static boolean foundPatternCross(int[] stateCount) {
      int totalModuleSize = 0;

      for(int i = 0; i < 5; ++i) {
         int count = stateCount[i];
         if (count == 0) {
            return false;
         }

         totalModuleSize += count;
      }

      if (totalModuleSize < 7) {
         return false;
      } else {
         float moduleSize = totalModuleSize / 7.0F;
         float maxVariance = moduleSize / 2.0F;
         return Math.abs(moduleSize - stateCount[0]) < maxVariance && Math.abs(moduleSize - stateCount[1]) < maxVariance && Math.abs(3.0F * moduleSize - stateCount[2]) < 3.0F * maxVariance && Math.abs(moduleSize - stateCount[3]) < maxVariance && Math.abs(moduleSize - stateCount[4]) < maxVariance;
      }
   }

   /**
    * Zeroes and hands back the shared buffer rather than a new array, so each cross-check
    * overwrites the last one's counts.
    */
   public final int[] getCrossCheckStates() {
      crossCheckStateCount[0] = 0;
      crossCheckStateCount[1] = 0;
      crossCheckStateCount[2] = 0;
      crossCheckStateCount[3] = 0;
      crossCheckStateCount[4] = 0;
      return crossCheckStateCount;
   }

   /**
    * Walks up-left from the center through the set, unset and set runs, then down-right through
    * the remaining ones, each capped at maxCount. It fails when it hits the image edge before
    * finishing, or when the five runs miss the 1:1:3:1:1 ratio.
    */
   public final boolean crossCheckDiagonal(int centerI, int centerJ, int maxCount, int originalStateCountTotal) {
      int[] stateCount = this.getCrossCheckStates();

      int i;
      int offset;
      int maxI;
      int maxJ;
      int row;
      // The center pixel itself is counted in the middle run, because the loop starts at offset 0.
      for(i = 0; centerI >= i && centerJ >= i && this.image.get(centerJ - i, centerI - i); ++stateCount[2]) {
         ++i;
      }

      if (centerI >= i && centerJ >= i) {
         while(centerI >= i && centerJ >= i && !this.image.get(centerJ - i, centerI - i) && stateCount[1] <= maxCount) {
            ++i;
            ++stateCount[1];
         }

         if (centerI >= i && centerJ >= i && stateCount[1] <= maxCount) {
            while(centerI >= i && centerJ >= i && this.image.get(centerJ - i, centerI - i) && stateCount[0] <= maxCount) {
               ++i;
               ++stateCount[0];
            }

            if (stateCount[0] > maxCount) {
               return false;
            } else {
               maxI = this.image.getHeight();
               maxJ = this.image.getWidth();
               offset = 1;

               while((row = centerI + offset) < maxI && centerJ + offset < maxJ && this.image.get(centerJ + offset, row)) {
                  ++stateCount[2];
                  ++offset;
               }

               if (row < maxI && centerJ + offset < maxJ) {
                  while((row = centerI + offset) < maxI && centerJ + offset < maxJ && !this.image.get(centerJ + offset, row) && stateCount[3] < maxCount) {
                     ++stateCount[3];
                     ++offset;
                  }

                  if (row < maxI && centerJ + offset < maxJ && stateCount[3] < maxCount) {
                     while((row = centerI + offset) < maxI && centerJ + offset < maxJ && this.image.get(centerJ + offset, row) && stateCount[4] < maxCount) {
                        ++stateCount[4];
                        ++offset;
                     }

                     if (stateCount[4] >= maxCount) {
                        return false;
                     } else {
                        int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4];
                        // This total check only rejects a total at least three times the original,
                        // e.g. 42 or more for an original of 14, so the ratio test does most of
                        // the work.
                        return Math.abs(stateCountTotal - originalStateCountTotal) < 2 * originalStateCountTotal && foundPatternCross(stateCount);
                     }
                  } else {
                     return false;
                  }
               } else {
                  return false;
               }
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Measures the column at centerJ upward from startI and then downward from startI + 1, filling
    * the runs in order 2, 1, 0 and then 2, 3, 4. Each run other than the middle is capped at
    * maxCount, the middle run length found on the row. Reaching an image edge, a run over the cap,
    * or a failed ratio gives NaN; otherwise it returns the refined row of the center.
    */
   public final float crossCheckVertical(int startI, int centerJ, int maxCount, int originalStateCountTotal) {
      int maxI = image.getHeight();
      int[] stateCount = this.getCrossCheckStates();

      int i;
      for(i = startI; i >= 0 && image.get(centerJ, i); ++stateCount[2]) {
         --i;
      }

      if (i < 0) {
         return Float.NaN;
      } else {
         while(i >= 0 && !image.get(centerJ, i) && stateCount[1] <= maxCount) {
            --i;
            ++stateCount[1];
         }

         if (i >= 0 && stateCount[1] <= maxCount) {
            while(i >= 0 && image.get(centerJ, i) && stateCount[0] <= maxCount) {
               --i;
               ++stateCount[0];
            }

            if (stateCount[0] > maxCount) {
               return Float.NaN;
            } else {
               for(i = startI + 1; i < maxI && image.get(centerJ, i); ++stateCount[2]) {
                  ++i;
               }

               if (i == maxI) {
                  return Float.NaN;
               } else {
                  while(i < maxI && !image.get(centerJ, i) && stateCount[3] < maxCount) {
                     ++i;
                     ++stateCount[3];
                  }

                  if (i != maxI && stateCount[3] < maxCount) {
                     while(i < maxI && image.get(centerJ, i) && stateCount[4] < maxCount) {
                        ++i;
                        ++stateCount[4];
                     }

                     if (stateCount[4] >= maxCount) {
                        return Float.NaN;
                     } else {
                        // The total must stay within 40% of the row's total: for 14, a total of 20
                        // gives 5 * 6 = 30 >= 28 and is rejected, while 19 gives 25 and passes.
                        int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4];
                        // Centers are measured back from i, the first row past the
                        // lower dark run.
                        return 5 * Math.abs(stateCountTotal - originalStateCountTotal) >= 2 * originalStateCountTotal ? Float.NaN : (foundPatternCross(stateCount) ? centerFromEnd(stateCount, i) : Float.NaN);
                     }
                  } else {
                     return Float.NaN;
                  }
               }
            }
         } else {
            return Float.NaN;
         }
      }
   }

   /**
    * Same walk as crossCheckVertical, but along row centerI from startJ, and it returns the
    * refined column.
    */
   public final float crossCheckHorizontal(int startJ, int centerI, int maxCount, int originalStateCountTotal) {
      int maxJ = image.getWidth();
      int[] stateCount = this.getCrossCheckStates();

      int j;
      for(j = startJ; j >= 0 && image.get(j, centerI); ++stateCount[2]) {
         --j;
      }

      if (j < 0) {
         return Float.NaN;
      } else {
         while(j >= 0 && !image.get(j, centerI) && stateCount[1] <= maxCount) {
            --j;
            ++stateCount[1];
         }

         if (j >= 0 && stateCount[1] <= maxCount) {
            while(j >= 0 && image.get(j, centerI) && stateCount[0] <= maxCount) {
               --j;
               ++stateCount[0];
            }

            if (stateCount[0] > maxCount) {
               return Float.NaN;
            } else {
               for(j = startJ + 1; j < maxJ && image.get(j, centerI); ++stateCount[2]) {
                  ++j;
               }

               if (j == maxJ) {
                  return Float.NaN;
               } else {
                  while(j < maxJ && !image.get(j, centerI) && stateCount[3] < maxCount) {
                     ++j;
                     ++stateCount[3];
                  }

                  if (j != maxJ && stateCount[3] < maxCount) {
                     while(j < maxJ && image.get(j, centerI) && stateCount[4] < maxCount) {
                        ++j;
                        ++stateCount[4];
                     }

                     if (stateCount[4] >= maxCount) {
                        return Float.NaN;
                     } else {
                        int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4];
                        // The tolerance here is 20%, tighter than the vertical check: for 14, a
                        // total of 17 gives 15 >= 14 and is rejected, while 16 gives 10 and
                        // passes.
                        return 5 * Math.abs(stateCountTotal - originalStateCountTotal) >= originalStateCountTotal ? Float.NaN : (foundPatternCross(stateCount) ? centerFromEnd(stateCount, j) : Float.NaN);
                     }
                  } else {
                     return Float.NaN;
                  }
               }
            }
         } else {
            return Float.NaN;
         }
      }
   }

   /**
    * The column is estimated from the row runs, the row is then refined vertically, and the column
    * is refined again on that row. The middle run length caps every cross-check run, and a pure
    * barcode also needs the diagonal test. Returns true whenever the candidate passes, whether it
    * was merged or added.
    */
   public final boolean handlePossibleCenter(int[] stateCount, int i, int j, boolean pureBarcode) {
      int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4];
      int centerJ = (int)centerFromEnd(stateCount, j);
      float centerI = this.crossCheckVertical(i, centerJ, stateCount[2], stateCountTotal);
      if (!Float.isNaN(centerI)) {
         int centerIInt = (int)centerI;
         float refinedCenterJ = this.crossCheckHorizontal(centerJ, centerIInt, stateCount[2], stateCountTotal);
         if (!Float.isNaN(refinedCenterJ) && (!pureBarcode || this.crossCheckDiagonal(centerIInt, (int)refinedCenterJ, stateCount[2], stateCountTotal))) {
            // Seven modules span the pattern, so e.g. a total of 21 gives a module size of 3.
            float estimatedModuleSize = stateCountTotal / 7.0F;
            boolean found = false;

            for(int index = 0; index < this.possibleCenters.size(); ++index) {
               FinderPattern center = this.possibleCenters.get(index);
               if (center.aboutEquals(estimatedModuleSize, centerI, refinedCenterJ)) {
                  // A nearby candidate is replaced by a combined estimate instead of a duplicate
                  // being added, which is how entries build the count of 2 or more that the
                  // early-stop checks look for.
                  this.possibleCenters.set(index, center.combineEstimate(centerI, refinedCenterJ, estimatedModuleSize));
                  found = true;
                  break;
               }
            }

            if (!found) {
               FinderPattern point = new FinderPattern(refinedCenterJ, centerI, estimatedModuleSize);
               this.possibleCenters.add(point);
               // Only new centers are reported to the callback; merges are not.
               if (this.resultPointCallback != null) {
                  this.resultPointCallback.foundPossibleResultPoint(point);
               }
            }

            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Tells find it may stop. It needs at least three entries with count of 2 or more, and then
    * compares the sum of each entry's distance from an average module size against 5% of the
    * confirmed entries' total size. Example: three confirmed entries of size 4.0 and no others
    * give a deviation of 0, within 0.6, so it returns true.
    */
   public final boolean haveMultiplyConfirmedCenters() {
      int confirmedCount = 0;
      float totalModuleSize = 0.0F;
      int max = this.possibleCenters.size();

      FinderPattern pattern;
      for(Iterator<FinderPattern> iterator = this.possibleCenters.iterator(); iterator.hasNext(); ) {
         pattern = iterator.next();
         if (pattern.getCount() >= 2) {
            ++confirmedCount;
            totalModuleSize += pattern.getEstimatedModuleSize();
         }
      }

      if (confirmedCount < 3) {
         return false;
      } else {
         // The average divides the confirmed entries' sizes by max, the size of the whole list,
         // and the deviation loop below also runs over every entry.
         float average = totalModuleSize / max;
         float totalDeviation = 0.0F;

         for(Iterator<FinderPattern> iterator = this.possibleCenters.iterator(); iterator.hasNext(); totalDeviation += Math.abs(pattern.getEstimatedModuleSize() - average)) {
            pattern = iterator.next();
         }

         return totalDeviation <= 0.05F * totalModuleSize;
      }
   }

   /**
    * With more than three candidates it first drops module-size outliers, then keeps the three
    * with the highest count, ties broken by closeness to the average size. Example: sizes 4, 4, 4,
    * 8 give mean 5 and standard deviation about 1.73, so the 8 is removed and the three 4s remain.
    */
   public final FinderPattern[] selectBestPatterns() {
      try {
         int startSize = this.possibleCenters.size();
         if (startSize < 3) {
            throw NotFoundException.getNotFoundInstance();
         } else {
            float square;
            float totalModuleSize;
            float average;
            if (startSize > 3) {
               totalModuleSize = 0.0F;
               square = 0.0F;

               FinderPattern center;
               float size;
               for(Iterator<FinderPattern> iterator = this.possibleCenters.iterator(); iterator.hasNext(); square += size * size) {
                  center = iterator.next();
                  size = center.getEstimatedModuleSize();
                  totalModuleSize += size;
               }

               average = totalModuleSize / startSize;
               // The standard deviation is computed from the mean of squares minus the square of
               // the mean.
               float stdDev = (float)Math.sqrt(square / startSize - average * average);
               Collections.sort(this.possibleCenters, new FarthestFromAverageComparator(average));
               // The allowed deviation is at least 20% of the average, so a tight cluster does not
               // trim good candidates.
               float maxDev = Math.max(0.2F * average, stdDev);

               // Sorted farthest from the average first, and pruning stops once three remain, so a
               // fourth outlier can survive; the index steps back after each remove so no entry is
               // skipped.
               for(int i = 0; i < this.possibleCenters.size() && this.possibleCenters.size() > 3; ++i) {
                  FinderPattern pattern = this.possibleCenters.get(i);
                  if (Math.abs(pattern.getEstimatedModuleSize() - average) > maxDev) {
                     this.possibleCenters.remove(i);
                     --i;
                  }
               }
            }

            if (this.possibleCenters.size() > 3) {
               totalModuleSize = 0.0F;

               FinderPattern pattern;
               for(Iterator<FinderPattern> iterator = this.possibleCenters.iterator(); iterator.hasNext(); totalModuleSize += pattern.getEstimatedModuleSize()) {
                  pattern = iterator.next();
               }

               average = totalModuleSize / this.possibleCenters.size();
               Collections.sort(this.possibleCenters, new ClosestToAverageComparator(average));
               // Everything after the first three is removed from possibleCenters itself, not from
               // a copy.
               this.possibleCenters.subList(3, this.possibleCenters.size()).clear();
            }

            return new FinderPattern[]{this.possibleCenters.get(0), this.possibleCenters.get(1), this.possibleCenters.get(2)};
         }
      } catch (Throwable thrown) {
         // Any throwable, including the checked NotFoundException, leaves unchanged through
         // rethrow.
         throw rethrow(thrown);
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Orders higher-count centers first; among equal counts, the module size closest to average
    * comes first.
    */
   public static final class ClosestToAverageComparator implements Comparator<FinderPattern>, Serializable {
      public final float average;

      public ClosestToAverageComparator(float average) {
         this.average = average;
      }

      @Override
      public int compare(FinderPattern center1, FinderPattern center2) {
         if (center2.getCount() == center1.getCount()) {
            float dA = Math.abs(center2.getEstimatedModuleSize() - this.average);
            float dB = Math.abs(center1.getEstimatedModuleSize() - this.average);
            return dA < dB ? 1 : (dA == dB ? 0 : -1);
         } else {
            return center2.getCount() - center1.getCount();
         }
      }
   }

   /**
    * Orders centers by module-size distance from average, largest distance first, so the pruning
    * loop meets outliers early.
    */
   public static final class FarthestFromAverageComparator implements Comparator<FinderPattern>, Serializable {
      public final float average;

      public FarthestFromAverageComparator(float average) {
         this.average = average;
      }

      @Override
      public int compare(FinderPattern center1, FinderPattern center2) {
         float dA = Math.abs(center2.getEstimatedModuleSize() - this.average);
         float dB = Math.abs(center1.getEstimatedModuleSize() - this.average);
         return dA < dB ? -1 : (dA == dB ? 0 : 1);
      }
   }
}
