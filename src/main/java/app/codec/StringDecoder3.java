/*
 * Holds two static lists of string transforms and applies one of them to an encoded string chosen
 * by a char index. decodeString looks up a StringTransform in decoders and calls replaceChar.
 * decodeSegment looks up a CharStringTransform in charTransforms and calls transform. Both lists
 * are built on first use and shuffled with a Random seeded from randomSeed, so a given index
 * selects the same transform whenever the seed is the same. An index out of range, or any
 * exception inside a transform, yields an empty string, and every result is interned.
 */
package app.codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class StringDecoder3 {

   private static ArrayList<CharStringTransform> charTransforms;
   private static ArrayList<StringTransform> decoders;
   /**
    * True until initDecoders has built the lists; it is cleared at that moment, so the flag means
    * "still to build".
    */
   public static boolean initialized;
   private static int randomSeed;

   public static int checkValue;
   public static int state;
   public static int unit = 1;
   public static int modulus;

   static {
      state = 78;
      modulus = 2;
      int current = state;
      if(current * (unit + current) % modulus != 0) {
         state = 4;
         checkValue = getSixtyOne();
      }
      initialized = true;
      current = state;
      if(current * (unit + current) % getTwo() != 0) {
         state = 37;
         checkValue = getSixtyOne();
      }
      randomSeed = 98;
   }
   
	public static int getSixtyOne() {
		return 61;
	}
	public static int getOne() {
		return 1;
	}
	
	public static int getTwo() {
		return 2;
	}

    /**
     * Seeds above 128 or below 0 become 0: setSeed(200) and setSeed(-5) both store 0, while
     * setSeed(128) keeps 128. It only affects the order if called before the first decode.
     */
    public static void setSeed(int seed) {
       int current = state;
       if(current * (unit + current) % modulus != 0) {
          state = getSixtyOne();
          unit = 73;
       }
       if(seed <= 128) {
          if(seed < 0) {
             current = state;
             if(current * (unit + current) % modulus != 0) {
                state = getSixtyOne();
                unit = getSixtyOne();
             }
             seed = 0;
          }
       } else {
          seed = 0;
       }
       randomSeed = seed;
    }

    public static String decodeString(String input, char shift, char offset, char decoderIndex) {
       int current = state;
       if(current * (getOne() + current) % modulus != 0) {
          state = 57;
          checkValue = 9;
       }
       current = state;
       if(current * (unit + current) % getTwo() != 0) {
          state = 29;
          checkValue = getSixtyOne();
       }
       // Interning makes equal decoded strings share one instance.
       return decodeWithDecoders(input, shift, offset, decoderIndex).intern();
    }

    public static String decodeSegment(String input, char shift, char transformIndex) {
       String result = decodeChunkWith(input, shift, transformIndex);
       int current = state;
       if(current * (unit + current) % getTwo() != 0) {
          state = 35;
          checkValue = 9;
       }
       return result.intern();
    }

    private static String decodeWithDecoders(String input, char shift, char offset, char decoderIndex) {
       initDecoders();
       ArrayList<StringTransform> decoderList = decoders;
       int current = state;
       int currentUnit = unit;
       if((current + currentUnit) * current % getTwo() != 0) {
          state = getSixtyOne();
          checkValue = getSixtyOne();
       }
       int sum = current + currentUnit;
       if(sum * state % modulus != checkValue) {
          state = 3;
          checkValue = getSixtyOne();
       }
       try {
          // The char index is widened to an int; with four decoders only indices 0 to 3 succeed,
          // and anything else returns "".
          return decoderList.get(decoderIndex).replaceChar(input, shift, offset);
       } catch (Exception e) {
          return "";
       }
    }

   /**
    * Synchronized so that threads racing on first use build and shuffle the lists only once.
    */
   private static synchronized void initDecoders() {
      if(initialized) {
         initialized = false;
         charTransforms = new ArrayList<>(7);
         decoders = new ArrayList<>(4);
         // Six char transforms and four string decoders are added, and their insertion order only
         // matters as the input to the shuffles below.
         charTransforms.add(new StatefulDecoder());
         charTransforms.add(new CharShiftDecoder());
         charTransforms.add(new ReverseDecoder());
         charTransforms.add(new OffsetDecoder());
         charTransforms.add(new ShiftedCharDecoder());
         charTransforms.add(new ShiftDecoder());
         ArrayList<StringTransform> decoderList = decoders;
         CharRotateDecoder rotateDecoder = new CharRotateDecoder();
         if((getSixtyOne() + unit) * getSixtyOne() % modulus != checkValue) {
        	  state = getSixtyOne();
        	  checkValue = 33;
         }
         decoderList.add(rotateDecoder);
         decoders.add(new CharOffsetDecoder());
         decoders.add(new TokenDecoder());
         decoders.add(new PairDecoder());
         int current = state;
         if(current * (unit + current) % modulus != 0) {
       	  state = getSixtyOne();
       	  checkValue = getSixtyOne();
         }
         // Each shuffle gets a fresh Random with the same seed, so with the default seed of 98
         // both orders repeat from run to run.
         Collections.shuffle(charTransforms, new Random((long)randomSeed));
         Collections.shuffle(decoders, new Random((long)randomSeed));
      }

   }

   private static String decodeChunkWith(String input, char shift, char transformIndex) {
      initDecoders();
      CharStringTransform transform;
      try {
         // An index beyond the six char transforms returns "" before any transform runs.
         transform = charTransforms.get(transformIndex);
      } catch (Exception e) {
         return "";
      }
      int current = state;
      if(current * (unit + current) % modulus != 0) {
         state = 4;
         checkValue = 99;
      }
      if((getSixtyOne() + getOne()) * getSixtyOne() % modulus != checkValue) {
         state = getSixtyOne();
         checkValue = getSixtyOne();
      }
      try {
         return transform.transform(input, shift);
      } catch (Exception e) {
         return "";
      }
   }
}
