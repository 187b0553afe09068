/*
 * Decodes a string one character code at a time. Each code is mapped through the Codec chosen for
 * it, lowered by the shift, by the character's position and by the offset, and then mapped back.
 * The collected codes are returned as a new String.
 */
package app.codec;

public class TokenDecoder extends StringTransform {
   
	public static int checkValue;
	
	
	public static int getFortyFour() {
	return 44;
	}
	public static int unit = 1;
	public static int factor = 97;
	public static int modulus = 2;
	
	
		public static int getTwo() {
		return 2;
	}

		@Override
		public String replaceChar(String input, char shift, char offset) {
        int length = input.length();

        int current = factor;
        if(current * (unit + current) % modulus
            != 0) {
        	factor = 22;
        	
        	unit = getFortyFour();
        	
        }
      int[] codes = new int[length];
      StringCharReader reader = new StringCharReader(input);
      int count = 0;

      while(reader.hasNext()) {
         int code = reader.nextChar();
         Codec codec = Codec.forCode(code);
         // Using the position means the same input character decodes differently at each index.
         // For shift 2 at position 3, the encoded value e becomes e - 5 here.
         int shifted = codec.encodeChar(code) - shift - count;
         current = factor;
         if((unit + current) * current %
             getTwo()
             != checkValue) {
           	factor = getFortyFour();
         	
         	checkValue = 86;
        	
        	
        }
         // Continuing the example, offset 1 gives e - 6, which the same codec turns back into a
         // character code.
         codes[count] = codec.decodeChar(shifted - offset);
         ++count;
      }

      // The codes are passed to String(int[], int, int), which builds the result from the first
      // count code points.
      return new String(codes, 0, count);
   }

}
